/*
 * Carries out the content operations on a bucket's storage, with one S3 client per bucket id,
 * built on first use and kept in a concurrent map. Each bucket operation asks the permission
 * manager about the current user before any request. It then runs its SDK calls through call,
 * which maps SDK failures to the plugin's not-found and service exceptions, and builds DTOs whose
 * name and parent path come from the key. A cached client lives until flushCachedClient or
 * shutdown closes it.
 */
package org.evritro.atlassian.amazons3.common.bl.impl;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Instant;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.imageio.ImageIO;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionType;
import org.evritro.atlassian.amazons3.common.bl.AuditLogService;
import org.evritro.atlassian.amazons3.common.bl.S3ContentService;
import org.evritro.atlassian.amazons3.common.bl.S3DateFormatter;
import org.evritro.atlassian.amazons3.common.bl.S3PermissionManager;
import org.evritro.atlassian.amazons3.common.bl.S3UserManager;
import org.evritro.atlassian.amazons3.common.bl.ThumbnailSize;
import org.evritro.atlassian.amazons3.common.bl.dto.AbstractS3ObjectDto;
import org.evritro.atlassian.amazons3.common.bl.dto.S3ContentDto;
import org.evritro.atlassian.amazons3.common.bl.dto.S3FileDto;
import org.evritro.atlassian.amazons3.common.bl.dto.S3FolderDto;
import org.evritro.atlassian.amazons3.common.bl.order.OrderFieldEnum;
import org.evritro.atlassian.amazons3.common.bl.order.OrderTypeEnum;
import org.evritro.atlassian.amazons3.common.exception.S3NotFoundException;
import org.evritro.atlassian.amazons3.common.exception.S3ServiceException;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Implementation of S3ContentService interface over the AWS SDK v2. Folders are the key prefixes
 * ending in "/"; an empty object with such a key marks a folder made here.
 */
@Named
@Singleton
public class S3ContentServiceImpl implements S3ContentService {

    /**
     * Separates key segments. A key ending in it counts as a folder, and passing it as the listing
     * delimiter makes S3 fold deeper keys into common prefixes.
     */
    private static final String DELIMITER = "/";

    /** A listed file or file version. */
    private record Entry(String key, long size, Instant modified, String version) {
    }

    /**
     * Clients by bucket id, created lazily in client and removed only by flushCachedClient. After
     * a bucket's settings change, its old client keeps serving until it is flushed.
     */
    private final Map<Long, S3Client> clients = new ConcurrentHashMap<>();

    private final S3PermissionManager s3PermissionManager;
    private final S3UserManager s3UserManager;
    private final S3DateFormatter s3DateFormatter;
    private final AuditLogService auditLogService;

    @Inject
    public S3ContentServiceImpl(S3PermissionManager s3PermissionManager, S3UserManager s3UserManager,
                                S3DateFormatter s3DateFormatter, AuditLogService auditLogService) {
        this.s3PermissionManager = s3PermissionManager;
        this.s3UserManager = s3UserManager;
        this.s3DateFormatter = s3DateFormatter;
        this.auditLogService = auditLogService;
    }

    @PreDestroy
    public void destroy() {
        // Closes every cached client when the bean is disposed; removing entries while iterating
        // the key set is allowed on a ConcurrentHashMap.
        clients.keySet().forEach(this::flushCachedClient);
    }

    @Override
    public S3ContentDto list(S3Bucket bucket, String path, OrderFieldEnum orderBy, OrderTypeEnum orderType, Long targetId) {
        check(bucket, targetId, S3BucketPermissionType.VIEW);
        // For example "/docs" gives "docs/", and null or blank gives "" for the bucket root.
        String prefix = folder(path);
        // The paginator sends requests lazily while it is streamed, so collecting all pages inside
        // call brings their SDK errors under its translation. Every page is held in memory before
        // sorting.
        List<ListObjectsV2Response> pages = call(prefix, () -> client(bucket)
                .listObjectsV2Paginator(b -> b.bucket(bucket.getName()).prefix(prefix).delimiter(DELIMITER)).stream().collect(Collectors.toList()));
        List<String> folders = pages.stream().flatMap(page -> page.commonPrefixes().stream()).map(CommonPrefix::prefix).collect(Collectors.toList());
        // The folder's own marker object has a key equal to the prefix and is filtered out, so
        // listing "docs/" shows no file named "docs/".
        List<Entry> files = pages.stream().flatMap(page -> page.contents().stream())
                .filter(o -> !o.key().equals(prefix))
                .map(o -> new Entry(o.key(), o.size(), o.lastModified(), null))
                .collect(Collectors.toList());
        return content(prefix, folders, files, orderBy, orderType);
    }

    @Override
    public S3ContentDto listVersions(S3Bucket bucket, String path, OrderFieldEnum orderBy, OrderTypeEnum orderType, Long targetId) {
        check(bucket, targetId, S3BucketPermissionType.VIEW);
        String prefix = folder(path);
        // Every version of a key becomes its own entry with its versionId; delete markers come in
        // a separate list and are not shown.
        List<ListObjectVersionsResponse> pages = call(prefix, () -> client(bucket)
                .listObjectVersionsPaginator(b -> b.bucket(bucket.getName()).prefix(prefix).delimiter(DELIMITER)).stream().collect(Collectors.toList()));
        List<String> folders = pages.stream().flatMap(page -> page.commonPrefixes().stream()).map(CommonPrefix::prefix).collect(Collectors.toList());
        List<Entry> files = pages.stream().flatMap(page -> page.versions().stream())
                .filter(v -> !v.key().equals(prefix))
                .map(v -> new Entry(v.key(), v.size(), v.lastModified(), v.versionId()))
                .collect(Collectors.toList());
        return content(prefix, folders, files, orderBy, orderType);
    }

    @Override
    public S3ContentDto tree(S3Bucket bucket, String path, Long targetId) {
        check(bucket, targetId, S3BucketPermissionType.VIEW);
        String prefix = folder(path);
        // Without a delimiter, keysUnder yields every key at any depth below the prefix, and tree
        // derives the folders from those keys.
        return tree(prefix, keysUnder(bucket, prefix));
    }

    @Override
    public S3ContentDto treeVersions(S3Bucket bucket, String path, Long targetId) {
        check(bucket, targetId, S3BucketPermissionType.VIEW);
        String prefix = folder(path);
        // Flattens all pages of versions without a delimiter; a key with several versions repeats,
        // and the set in tree absorbs the duplicates.
        return tree(prefix, call(prefix, () -> client(bucket).listObjectVersionsPaginator(b -> b.bucket(bucket.getName()).prefix(prefix)).versions().stream()
                .map(v -> v.key()).collect(Collectors.toList())));
    }

    @Override
    public S3FolderDto createFolder(S3Bucket bucket, String path, String name, Long targetId) {
        check(bucket, targetId, S3BucketPermissionType.CREATE);
        // For example path "docs" and name "img" give "docs/img/". The name is used as given, so a
        // name holding "/" makes a deeper key.
        String key = folder(path) + name + DELIMITER;
        call(key, () -> client(bucket).putObject(b -> b.bucket(bucket.getName()).key(key), RequestBody.empty()));
        return folderDto(key);
    }

    @Override
    public S3FileDto uploadFile(S3Bucket bucket, String path, String name, InputStream inputStream, long size, String contentType, Long targetId) {
        check(bucket, targetId, S3BucketPermissionType.CREATE);
        // An existing object under this key is replaced, or in a versioned bucket it gets a new
        // version.
        String key = folder(path) + name;
        call(key, () -> client(bucket).putObject(b -> b.bucket(bucket.getName()).key(key).contentType(contentType).contentLength(size),
                RequestBody.fromInputStream(inputStream, size)));
        return head(bucket, key);
    }

    @Override
    public AbstractS3ObjectDto getObject(S3Bucket bucket, String path, String id, Long targetId) {
        check(bucket, targetId, S3BucketPermissionType.VIEW);
        // A folder is answered from its key alone, without a request, so it need not exist. A file
        // goes through HEAD, and a missing file raises S3NotFoundException.
        return id.endsWith(DELIMITER) ? folderDto(id) : head(bucket, id);
    }

    @Override
    public void rename(S3Bucket bucket, String path, String id, String name, Long targetId) {
        check(bucket, targetId, S3BucketPermissionType.RENAME);
        // Only the last segment changes: "docs/a.txt" renamed to "b.txt" gives "docs/b.txt", and
        // folder "docs/img/" renamed to "pics" gives "docs/pics/".
        String target = parent(id) + name + (id.endsWith(DELIMITER) ? DELIMITER : "");
        List<String> keys = id.endsWith(DELIMITER) ? keysUnder(bucket, id) : List.of(id);
        // A file's list always holds one key, so this only fires for a folder prefix with nothing
        // under it.
        if (keys.isEmpty()) {
            throw new S3NotFoundException("No such object: " + id);
        }
        S3Client client = client(bucket);
        for (String key : keys) {
            // Keeps each key's tail below id: "docs/img/x/y.png" becomes "docs/pics/x/y.png".
            String newKey = target + key.substring(id.length());
            // S3 has no rename, so each key is copied and then deleted. The copy comes first, so a
            // failed copy leaves the old key in place; a failure midway leaves earlier keys moved
            // and later ones not.
            call(key, () -> client.copyObject(b -> b.sourceBucket(bucket.getName()).sourceKey(key).destinationBucket(bucket.getName()).destinationKey(newKey)));
            call(key, () -> client.deleteObject(b -> b.bucket(bucket.getName()).key(key)));
        }
    }

    @Override
    public void delete(S3Bucket bucket, String id, Long targetId) {
        check(bucket, targetId, S3BucketPermissionType.DELETE);
        List<String> keys = id.endsWith(DELIMITER) ? keysUnder(bucket, id) : List.of(id);
        // A delete request takes at most 1000 keys.
        for (int i = 0; i < keys.size(); i += 1000) {
            // For example 2500 keys go in three requests, 0 to 999, 1000 to 1999 and 2000 to 2499;
            // an empty list sends none.
            List<ObjectIdentifier> batch = keys.subList(i, Math.min(keys.size(), i + 1000)).stream()
                    .map(key -> ObjectIdentifier.builder().key(key).build()).collect(Collectors.toList());
            // S3 treats deleting an absent key as done, so a missing file raises no not-found
            // here.
            call(id, () -> client(bucket).deleteObjects(b -> b.bucket(bucket.getName()).delete(d -> d.objects(batch))));
        }
    }

    @Override
    public S3FileDto download(S3Bucket bucket, String path, Long targetId) {
        return download(bucket, path, null, targetId);
    }

    @Override
    public S3FileDto download(S3Bucket bucket, String path, String version, Long targetId) {
        check(bucket, targetId, S3BucketPermissionType.VIEW);
        // versionId(null) leaves the version unset in the request, so S3 returns the current
        // version.
        ResponseInputStream<GetObjectResponse> stream = call(path, () -> client(bucket).getObject(b -> b.bucket(bucket.getName()).key(path).versionId(version)));
        GetObjectResponse response = stream.response();
        // Size and date come from the GET response and the version from the argument, so a
        // current-version download reports no version.
        S3FileDto file = fileDto(new Entry(path, response.contentLength(), response.lastModified(), version));
        file.setContentType(response.contentType());
        // The open S3 stream goes to the caller, who must read and close it to release its
        // connection.
        file.setInputStream(stream);
        // Runs only after the GET succeeds, so refused or failed downloads are not recorded.
        auditLogService.download(bucket, path);
        return file;
    }

    @Override
    public S3FileDto thumbnail(S3Bucket bucket, String path, ThumbnailSize size, Long targetId) {
        check(bucket, targetId, S3BucketPermissionType.VIEW);
        // A null size falls back to the largest box, 150 by 150.
        ThumbnailSize box = size == null ? ThumbnailSize.W150H150 : size;
        try (InputStream in = call(path, () -> client(bucket).getObject(b -> b.bucket(bucket.getName()).key(path)))) {
            BufferedImage image = ImageIO.read(in);
            // ImageIO.read gives null when no installed reader knows the format, for example for a
            // text file.
            if (image == null) {
                throw new S3ServiceException("Not an image: " + path);
            }
            // Fits the box, keeping the aspect ratio; smaller images keep their size.
            double scale = Math.min(1d, Math.min((double) box.getWidth() / image.getWidth(), (double) box.getHeight() / image.getHeight()));
            // For example a 600x300 image in the 150x150 box gets scale = min(1, 0.25, 0.5) =
            // 0.25, giving 150x75, while a 40x20 image keeps scale 1. Math.max keeps a 3000x1
            // image from rounding to a zero height.
            int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = thumbnail.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, width, height, null);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumbnail, "png", out);
            // The size is the encoded PNG's byte count; no date or version is set, so both stay
            // null.
            S3FileDto file = fileDto(new Entry(path, out.size(), null, null));
            file.setContentType("image/png");
            file.setInputStream(new ByteArrayInputStream(out.toByteArray()));
            return file;
        } catch (IOException e) {
            throw new S3ServiceException("Thumbnail failed for " + path + ": " + e.getMessage());
        }
    }

    @Override
    public boolean testConnection(String endpoint, String name, String region, String accessKey, String secretKey) {
        // Builds a throwaway client for the given settings, closed on exit. A HEAD on the bucket
        // succeeds only when endpoint, region, keys and name are all right together.
        try (S3Client client = build(endpoint, region, accessKey, secretKey)) {
            client.headBucket(b -> b.bucket(name));
            return true;
        } catch (Exception e) {
            // Any exception gives false, whether it comes from building the client, for example a
            // malformed endpoint URI, or from the request. The cause is not reported.
            return false;
        }
    }

    @Override
    public void flushCachedClient(Long bucketId) {
        // Removing before closing keeps later calls from picking the closed client out of the map;
        // an id with no cached client does nothing.
        S3Client client = clients.remove(bucketId);
        if (client != null) {
            client.close();
        }
    }

    private void check(S3Bucket bucket, Long targetId, S3BucketPermissionType type) {
        // The current user may be null, and the permission manager judges that case. A refusal
        // raises a FORBIDDEN S3ServiceException such as "No DELETE permission on bucket 'Docs'".
        if (!s3PermissionManager.hasPermission(s3UserManager.getCurrentUser(), targetId, bucket, type)) {
            throw new S3ServiceException(String.format("No %s permission on bucket '%s'", type, bucket.getLabel()), Response.Status.FORBIDDEN);
        }
    }

    private S3Client client(S3Bucket bucket) {
        // computeIfAbsent builds at most one client per bucket id, even when first calls run
        // concurrently; the client keeps the settings read at that moment.
        return clients.computeIfAbsent(bucket.getId(), id -> build(bucket.getEndpoint(), bucket.getRegion(), bucket.getAccessKey(), bucket.getSecretKey()));
    }

    private static S3Client build(String endpoint, String region, String accessKey, String secretKey) {
        S3ClientBuilder builder = S3Client.builder()
                .httpClientBuilder(UrlConnectionHttpClient.builder())
                .region(Region.of(region))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey)));
        if (StringUtils.isNotBlank(endpoint)) {
            // A custom endpoint gets path-style URLs, endpoint/bucket/key, rather than the bucket
            // as a host name; a blank endpoint keeps the SDK's regional endpoint.
            builder.endpointOverride(URI.create(endpoint)).forcePathStyle(true);
        }
        return builder.build();
    }

    /** Runs an S3 call; a missing key or version becomes S3NotFoundException, other failures S3ServiceException. */
    private static <T> T call(String key, Supplier<T> action) {
        try {
            return action.get();
        } catch (S3Exception e) {
            // S3Exception is a subclass of SdkException, so it must be caught first. Only a 404,
            // such as a missing key or version, becomes not-found.
            if (e.statusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
                throw new S3NotFoundException("No such object: " + key);
            }
            // Other S3 statuses, 403 included, pass on only the message and not the status code.
            throw new S3ServiceException(e.getMessage());
        } catch (SdkException e) {
            throw new S3ServiceException(e.getMessage());
        }
    }

    private S3FileDto head(S3Bucket bucket, String key) {
        HeadObjectResponse response = call(key, () -> client(bucket).headObject(b -> b.bucket(bucket.getName()).key(key)));
        S3FileDto file = fileDto(new Entry(key, response.contentLength(), response.lastModified(), null));
        file.setContentType(response.contentType());
        return file;
    }

    private List<String> keysUnder(S3Bucket bucket, String prefix) {
        return call(prefix, () -> client(bucket).listObjectsV2Paginator(b -> b.bucket(bucket.getName()).prefix(prefix)).contents().stream()
                .map(S3Object::key).collect(Collectors.toList()));
    }

    /**
     * Folders sort by name and files by orderBy, both in the orderType direction. Any orderBy
     * besides SIZE and DATE, null included, means name; any orderType besides DESC means
     * ascending.
     */
    private S3ContentDto content(String prefix, List<String> folders, List<Entry> files, OrderFieldEnum orderBy, OrderTypeEnum orderType) {
        // Compares only the last key segment, ignoring case, so "docs/Zeta.txt" comes after
        // "docs/alpha.txt".
        Comparator<String> byName = Comparator.comparing(S3ContentServiceImpl::name, String.CASE_INSENSITIVE_ORDER);
        Comparator<Entry> order = orderBy == OrderFieldEnum.SIZE ? Comparator.comparingLong(Entry::size)
                : orderBy == OrderFieldEnum.DATE ? Comparator.comparing(Entry::modified)
                : Comparator.comparing(Entry::key, byName);
        // The full key breaks ties, for example "a.txt" before "b.txt" when both hold 10 bytes
        // under SIZE.
        order = order.thenComparing(Entry::key);
        // Folders have no size or date: they go by name, first, in the asked direction.
        if (orderType == OrderTypeEnum.DESC) {
            byName = byName.reversed();
            // Reversing after thenComparing mirrors the tie-break too, so DESC is the ASC order
            // exactly backwards.
            order = order.reversed();
        }
        S3ContentDto content = new S3ContentDto();
        content.setPath(prefix);
        folders.stream().sorted(byName).map(S3ContentServiceImpl::folderDto).forEach(content.getFolders()::add);
        files.stream().sorted(order).map(this::fileDto).forEach(content.getFiles()::add);
        return content;
    }

    /** Every folder under the prefix, from the keys found there. */
    private static S3ContentDto tree(String prefix, List<String> keys) {
        // A sorted set drops the folders that many keys share and yields them in key order, each
        // parent before its children.
        TreeSet<String> folders = new TreeSet<>();
        for (String key : keys) {
            // Searching from the prefix length skips the listed folder itself. With prefix
            // "docs/", key "docs/img/x/a.png" adds "docs/img/" and "docs/img/x/", while
            // "docs/a.png" adds nothing.
            for (int i = key.indexOf(DELIMITER, prefix.length()); i >= 0; i = key.indexOf(DELIMITER, i + 1)) {
                folders.add(key.substring(0, i + 1));
            }
        }
        S3ContentDto content = new S3ContentDto();
        content.setPath(prefix);
        folders.stream().map(S3ContentServiceImpl::folderDto).forEach(content.getFolders()::add);
        return content;
    }

    private S3FileDto fileDto(Entry entry) {
        S3FileDto file = new S3FileDto();
        describe(file, entry.key());
        file.setSize(entry.size());
        file.setVersion(entry.version());
        file.setLastModified(entry.modified() == null ? null : s3DateFormatter.formatDateTime(Date.from(entry.modified())));
        return file;
    }

    private static S3FolderDto folderDto(String key) {
        S3FolderDto folder = new S3FolderDto();
        describe(folder, key);
        return folder;
    }

    private static void describe(AbstractS3ObjectDto dto, String key) {
        dto.setId(key);
        dto.setName(name(key));
        dto.setPath(parent(key));
    }

    /** The folder prefix of a path: "" for none, else without a leading and with a trailing "/". */
    private static String folder(String path) {
        // For example " /docs" becomes "docs" and then "docs/", and "a/b/" stays as it is. Null, "
        // " and "///" become "", since every leading "/" is removed.
        String prefix = StringUtils.stripStart(StringUtils.trimToEmpty(path), DELIMITER);
        return prefix.isEmpty() || prefix.endsWith(DELIMITER) ? prefix : prefix + DELIMITER;
    }

    private static String name(String key) {
        // A folder's trailing "/" is removed first so its own segment is found: "docs/img/" gives
        // "img", and "a.txt", with no "/", gives itself.
        String trimmed = StringUtils.removeEnd(key, DELIMITER);
        return trimmed.substring(trimmed.lastIndexOf(DELIMITER) + 1);
    }

    private static String parent(String key) {
        String trimmed = StringUtils.removeEnd(key, DELIMITER);
        // The parent keeps its trailing "/": "docs/img/" and "docs/a.txt" both give "docs/", and a
        // top-level key gives "".
        return trimmed.substring(0, trimmed.lastIndexOf(DELIMITER) + 1);
    }
}
