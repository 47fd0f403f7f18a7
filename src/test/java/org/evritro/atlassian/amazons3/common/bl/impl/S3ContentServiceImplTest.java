/*
 * Integration tests of the content service against a local S3 endpoint and a started host, taking
 * the service and bucket beans from the host's context. start readies the endpoint on port
 * s3.port, builds a raw SDK client for direct setup and checks, and starts the host; stop closes
 * both. host.as("user") runs before each test, and each test makes its own bucket through
 * bucket(), so tests share the server but no keys.
 */
package org.evritro.atlassian.amazons3.common.bl.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.confluence.host.Host;
import com.atlassian.confluence.host.HostS3;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity;
import org.evritro.atlassian.amazons3.common.bl.ConfigurationService;
import org.evritro.atlassian.amazons3.common.bl.S3BucketPermissionService;
import org.evritro.atlassian.amazons3.common.bl.S3BucketService;
import org.evritro.atlassian.amazons3.common.bl.S3ContentService;
import org.evritro.atlassian.amazons3.common.bl.dto.AbstractS3ObjectDto;
import org.evritro.atlassian.amazons3.common.bl.dto.S3ContentDto;
import org.evritro.atlassian.amazons3.common.bl.order.OrderFieldEnum;
import org.evritro.atlassian.amazons3.common.bl.order.OrderTypeEnum;
import org.evritro.atlassian.amazons3.common.exception.S3ServiceException;
import org.evritro.confluence.amazons3.event.S3BucketUpdatedClusterEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.BucketVersioningStatus;

class S3ContentServiceImplTest {

    private static String endpoint;
    private static S3Client s3;
    private static Host host;
    private static S3ContentService content;
    private static S3BucketService buckets;

    @BeforeAll
    static void start() {
        // Integer.getInteger reads a system property and falls back to 9090 when it is absent or
        // not a number.
        int port = Integer.getInteger("s3.port", 9090);
        HostS3.ensureRunning(port);
        endpoint = "http://127.0.0.1:" + port;
        s3 = S3Client.builder().endpointOverride(URI.create(endpoint)).forcePathStyle(true).region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key", "secret"))).build();
        host = Host.start();
        content = host.context().getBean(S3ContentService.class);
        buckets = host.context().getBean(S3BucketService.class);
    }

    @AfterAll
    static void stop() {
        host.close();
        s3.close();
    }

    @BeforeEach
    void signIn() {
        host.as("user");
    }

    /** A new S3 bucket, and its plugin bucket on which "user" may do everything. */
    private static S3Bucket bucket(boolean versioned) {
        // nanoTime keeps bucket names distinct across tests on the shared server.
        String name = "content-" + System.nanoTime();
        s3.createBucket(b -> b.bucket(name));
        if (versioned) {
            // Versioning is switched on before any upload, because S3 keeps older versions only
            // from that point on.
            s3.putBucketVersioning(b -> b.bucket(name).versioningConfiguration(v -> v.status(BucketVersioningStatus.ENABLED)));
        }
        S3Bucket bucket = buckets.create(name, endpoint, name, "us-east-1", "key", "secret");
        S3BucketPermissionService permissions = host.context().getBean(S3BucketPermissionService.class);
        // The flags are set after create returns and are handed back through update.
        S3BucketPermission permission = permissions.create(bucket, S3BucketPermissionEntity.USER, "key-user");
        permission.setView(true);
        permission.setCreate(true);
        permission.setRename(true);
        permission.setDelete(true);
        permissions.update(permission);
        return bucket;
    }

    private static void upload(S3Bucket bucket, String path, String name, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // The size is the UTF-8 byte length, which differs from the character count for non-ASCII
        // text.
        content.uploadFile(bucket, path, name, new ByteArrayInputStream(body), body.length, "application/octet-stream", null);
    }

    private static List<String> ids(List<? extends AbstractS3ObjectDto> objects) {
        // Ids are keys from the bucket root, e.g. "docs/" for a folder and "c.txt" for a root
        // file.
        return objects.stream().map(AbstractS3ObjectDto::getId).collect(Collectors.toList());
    }

    @Test
    void listsFoldersFirstAndFilesInTheAskedOrder() {
        S3Bucket bucket = bucket(false);
        upload(bucket, "", "b.txt", "bbb");
        upload(bucket, "", "a.txt", "aaaaaaaaaa");
        upload(bucket, "", "c.txt", "c");
        upload(bucket, "docs", "x.txt", "x");
        content.createFolder(bucket, "", "empty", null);

        // The files are 10, 3 and 1 bytes, so SIZE ascending gives c, b, a and descending the
        // reverse; folders are returned apart from files.
        S3ContentDto ascending = content.list(bucket, "", OrderFieldEnum.SIZE, OrderTypeEnum.ASC, null);
        // A null path lists the root, yielding the same files as "".
        S3ContentDto descending = content.list(bucket, null, OrderFieldEnum.SIZE, OrderTypeEnum.DESC, null);

        // "docs/" shows although only docs/x.txt was uploaded, so folders come from key prefixes
        // as well as from createFolder.
        assertEquals(List.of("docs/", "empty/"), ids(ascending.getFolders()));
        assertEquals(List.of("c.txt", "b.txt", "a.txt"), ids(ascending.getFiles()));
        assertEquals(List.of("a.txt", "b.txt", "c.txt"), ids(descending.getFiles()));
        // A folder made by createFolder and holding nothing lists zero files.
        assertEquals(List.of(), ids(content.list(bucket, "empty", OrderFieldEnum.NAME, OrderTypeEnum.ASC, null).getFiles()));
    }

    @Test
    void aFolderIsRenamedAndDeletedWithAllUnderIt() {
        S3Bucket bucket = bucket(false);
        content.createFolder(bucket, "", "docs", null);
        upload(bucket, "docs/", "a.txt", "a");
        upload(bucket, "docs/sub/", "b.txt", "b");
        upload(bucket, "", "kept.txt", "k");

        // The folder is addressed by its id with the trailing slash, while the new name is given
        // bare.
        content.rename(bucket, "", "docs/", "papers", null);

        // The tree lists nested folders too: "papers/sub/" appears and nothing under "docs/"
        // remains.
        assertEquals(List.of("papers/", "papers/sub/"), ids(content.tree(bucket, "", null).getFolders()));
        // getObject takes the parent path and the full key; the moved key keeps its part below the
        // folder.
        assertEquals("b.txt", content.getObject(bucket, "papers/sub/", "papers/sub/b.txt", null).getName());

        content.delete(bucket, "papers/", null);

        // Checked with the raw client rather than the service, so any leftover key under papers/
        // would show; the root file outside the folder survives.
        assertEquals(List.of("kept.txt"), s3.listObjectsV2(b -> b.bucket(bucket.getName())).contents().stream().map(o -> o.key()).collect(Collectors.toList()));
    }

    @Test
    void versionsAreListedAndDownloadedAndMakeTheVersionsTree() throws Exception {
        S3Bucket bucket = bucket(true);
        upload(bucket, "v/w/", "f.txt", "first");
        upload(bucket, "v/w/", "f.txt", "second");

        S3ContentDto versions = content.listVersions(bucket, "v/w/", OrderFieldEnum.NAME, OrderTypeEnum.ASC, null);

        assertEquals(2, versions.getFiles().size());
        // The versions are told apart by size: "first" is 5 bytes, "second" 6.
        String first = versions.getFiles().stream().filter(f -> f.getSize() == 5).findFirst().orElseThrow().getVersion();
        assertNotEquals(first, versions.getFiles().stream().filter(f -> f.getSize() == 6).findFirst().orElseThrow().getVersion());
        // With an explicit version id the older body comes back, though "second" is current.
        assertEquals("first", new String(content.download(bucket, "v/w/f.txt", first, null).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // "v/" and "v/w/" both appear though only v/w/f.txt was written, so parent prefixes count
        // as folders.
        assertEquals(List.of("v/", "v/w/"), ids(content.treeVersions(bucket, "", null).getFolders()));
    }

    @Test
    void eachDownloadWritesOneAuditLine() throws Exception {
        S3Bucket bucket = bucket(false);
        upload(bucket, "", "report.txt", "r");
        Path log = Path.of(host.context().getBean(ConfigurationService.class).getPluginDataDirectory(), "audit.log");
        Files.createDirectories(log.getParent());
        // Seeds an earlier line, creating the file if needed, so the last check can show that
        // downloads append rather than overwrite.
        Files.writeString(log, "an earlier entry\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        // The stream is closed without reading; each download call is still expected to write its
        // line.
        content.download(bucket, "report.txt", null).getInputStream().close();
        content.download(bucket, "report.txt", null).getInputStream().close();

        // Matched by suffix, since the line begins with text before this leading space; it names
        // the bucket's label and, in parentheses, its S3 name.
        String line = " user downloaded report.txt from " + bucket.getLabel() + " (" + bucket.getName() + ")";
        long lines = 0;
        // The write may lag the call, so this polls every 100 ms, at most 50 times or about 5
        // seconds, until both lines appear.
        for (int i = 0; i < 50 && lines < 2; i++) {
            Thread.sleep(100);
            lines = Files.exists(log) ? Files.readAllLines(log).stream().filter(l -> l.endsWith(line)).count() : 0;
        }
        // A last pause lets any extra line land, so the exact count of 2 also catches a duplicate
        // write.
        Thread.sleep(200);
        assertEquals(2, Files.readAllLines(log).stream().filter(l -> l.endsWith(line)).count());
        assertTrue(Files.readAllLines(log).contains("an earlier entry"));
    }

    @Test
    void aBucketEditMakesTheNextCallUseANewClient() {
        S3Bucket bucket = bucket(false);
        content.list(bucket, "", OrderFieldEnum.NAME, OrderTypeEnum.ASC, null);
        // Only the entity changes here; port 1 is expected to refuse connections, so any client
        // built from this endpoint fails.
        bucket.setEndpoint("http://127.0.0.1:1");

        // The cached client still reaches S3Mock until the edit is saved.
        content.list(bucket, "", OrderFieldEnum.NAME, OrderTypeEnum.ASC, null);
        // After this update the next call uses port 1 and must fail, so the service's update is
        // what retires the cached client.
        buckets.update(bucket);

        assertThrows(S3ServiceException.class, () -> content.list(bucket, "", OrderFieldEnum.NAME, OrderTypeEnum.ASC, null));

        // The same event wrapped as it arrives from another node.
        S3Bucket remote = bucket(false);
        content.list(remote, "", OrderFieldEnum.NAME, OrderTypeEnum.ASC, null);
        remote.setEndpoint("http://127.0.0.1:1");
        // save writes the entity directly, not through the service, so the cached client is kept
        // and the next list still succeeds.
        remote.save();
        content.list(remote, "", OrderFieldEnum.NAME, OrderTypeEnum.ASC, null);
        // Only publishing the wrapped cluster event, carrying the bucket id, makes the next call
        // use the new endpoint.
        host.events().publish(new ClusterEventWrapper(new S3BucketUpdatedClusterEvent(remote.getId())));
        assertThrows(S3ServiceException.class, () -> content.list(remote, "", OrderFieldEnum.NAME, OrderTypeEnum.ASC, null));
    }
}
