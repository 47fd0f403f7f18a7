/*
 * End-to-end tests of the REST API over real HTTP: a Jetty server from HostLauncher.serve wraps a
 * started host, and the buckets live on the local S3 endpoint. The host's license manager answers
 * from the volatile licensed flag, which is reset to true before each test, so only the test that
 * clears it sees an unlicensed plugin. start creates three buckets shared by every test, each
 * granting VIEW to one user or group with different create, rename and delete flags. Requests go
 * through send, authenticated as a named user, and json fails on any status other than 200 before
 * parsing.
 */
package org.evritro.atlassian.amazons3.common.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.Host;
import com.atlassian.confluence.host.HostLauncher;
import com.atlassian.confluence.host.HostS3;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity;
import org.evritro.atlassian.amazons3.common.bl.S3BucketPermissionService;
import org.evritro.atlassian.amazons3.common.bl.S3BucketService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.BucketVersioningStatus;

/** The REST API over HTTP, under whichever stack the build put on the classpath. */
class RestApiTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes, so PNG bytes turned into a string this
     * way come back unchanged in the request body.
     */
    private static final String ISO = "ISO-8859-1";

    /**
     * Volatile because the test thread writes it while server request threads read it through
     * getLicense.
     */
    private static volatile boolean licensed;
    private static Host host;
    private static Server server;
    private static S3Bucket files;
    private static S3Bucket scratch;
    private static S3Bucket hidden;

    @BeforeAll
    static void start() throws Exception {
        int port = Integer.getInteger("s3.port", 9090);
        HostS3.ensureRunning(port);
        PluginLicense valid = () -> true;
        host = Host.start(new PluginLicenseManager() {
            @Override
            public Option<PluginLicense> getLicense() {
                // The answer follows the flag at each call, so a test can switch the license
                // without restarting the host.
                return licensed ? Option.some(valid) : Option.none();
            }

            @Override
            public String getPluginKey() {
                return "org.evritro.confluence.amazon-s3-storage-connector";
            }
        });
        // Port 0 lets the system pick a free port; send reads the real address from
        // server.getURI().
        server = HostLauncher.serve(host, 0);
        String endpoint = "http://127.0.0.1:" + port;
        // The raw client only creates the buckets and is closed at once; after that, tests reach
        // S3 through the API.
        try (S3Client s3 = S3Client.builder().endpointOverride(URI.create(endpoint)).forcePathStyle(true).region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key", "secret"))).build()) {
            // files: versioned, for group confluence-users, with create and rename but not delete,
            // which the 403 on delete relies on.
            files = bucket(s3, endpoint, true, S3BucketPermissionEntity.GROUP, "confluence-users", true, true, false);
            // scratch: unversioned, for key-user, with every flag, used for rename and delete.
            scratch = bucket(s3, endpoint, false, S3BucketPermissionEntity.USER, "key-user", true, true, true);
            // hidden: granted to key-admin only, so "user" neither lists it nor fetches it.
            hidden = bucket(s3, endpoint, false, S3BucketPermissionEntity.USER, "key-admin", true, true, true);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        host.close();
    }

    @BeforeEach
    void license() {
        licensed = true;
    }

    /** A new S3 bucket and its plugin bucket, with VIEW and the given flags for one user or group. */
    private static S3Bucket bucket(S3Client s3, String endpoint, boolean versioned, S3BucketPermissionEntity entity, String value,
            boolean create, boolean rename, boolean delete) {
        // nanoTime keeps each S3 bucket name distinct on the shared server.
        String name = "rest-" + System.nanoTime();
        s3.createBucket(b -> b.bucket(name));
        if (versioned) {
            s3.putBucketVersioning(b -> b.bucket(name).versioningConfiguration(v -> v.status(BucketVersioningStatus.ENABLED)));
        }
        S3Bucket bucket = host.context().getBean(S3BucketService.class).create(name, endpoint, name, "us-east-1", "key", "secret");
        S3BucketPermissionService permissions = host.context().getBean(S3BucketPermissionService.class);
        S3BucketPermission permission = permissions.create(bucket, entity, value);
        permission.setView(true);
        permission.setCreate(create);
        permission.setRename(rename);
        permission.setDelete(delete);
        permissions.update(permission);
        return bucket;
    }

    /** Sends as the user; a form is given as name/value pairs, "file@a.txt" naming a file part. */
    private static HttpResponse<byte[]> send(String user, String method, String path, String... form) throws Exception {
        // Paths resolve under /rest/amazon-s3/1.0/; Basic auth encodes "<user>:any" in ISO-8859-1,
        // so every user sends the same password.
        HttpRequest.Builder request = HttpRequest.newBuilder(server.getURI().resolve("/rest/amazon-s3/1.0/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":any").getBytes(ISO)));
        // With no form pairs the request has no body, whatever its method.
        if (form.length == 0) {
            return HTTP.send(request.method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray());
        }
        StringBuilder body = new StringBuilder();
        // The form is read as name/value pairs, so an odd count of arguments ends in
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < form.length; i += 2) {
            String[] part = form[i].split("@");
            // Each part opens with the boundary "b", which the Content-Type header below declares.
            body.append("--b\r\nContent-Disposition: form-data; name=\"").append(part[0]).append('"');
            if (part.length > 1) {
                body.append("; filename=\"").append(part[1]).append("\"\r\nContent-Type: application/octet-stream");
            }
            // A blank line separates headers from the value, which for a file part is the file's
            // whole content.
            body.append("\r\n\r\n").append(form[i + 1]).append("\r\n");
        }
        // The closing boundary, with two trailing dashes, ends the body.
        body.append("--b--\r\n");
        return HTTP.send(request.header("Content-Type", "multipart/form-data; boundary=b")
                .method(method, HttpRequest.BodyPublishers.ofByteArray(body.toString().getBytes(ISO))).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static JsonNode json(HttpResponse<byte[]> response) throws Exception {
        // The body goes into the failure message, so an unexpected status shows the server's own
        // text.
        assertEquals(200, response.statusCode(), new String(response.body(), ISO));
        return JSON.readTree(response.body());
    }

    private static JsonNode get(String path) throws Exception {
        return json(send("user", "GET", path));
    }

    private static List<String> ids(JsonNode objects) {
        List<String> ids = new ArrayList<>();
        // Collects the "id" of each element of a JSON array, in order.
        objects.forEach(object -> ids.add(object.get("id").asText()));
        return ids;
    }

    @Test
    void withoutALicenseEveryLicensedEndpointIsRefused() throws Exception {
        licensed = false;
        String content = "buckets/" + files.getId() + "/content";
        String[][] calls = {{"GET", "buckets"}, {"GET", "buckets/" + files.getId()}, {"GET", content}, {"POST", content},
                {"GET", content + "/object?id=a"}, {"PUT", content + "/object"}, {"DELETE", content + "/object"},
                {"GET", content + "/download?path=a"}, {"GET", content + "/thumbnail?path=a"}, {"GET", content + "/tree"}};
        for (String[] call : calls) {
            // GETs go bodyless; other methods carry id=a and name=b. Even "admin" is refused, so
            // the 403 comes from the license, not from permissions.
            HttpResponse<byte[]> response = call[0].equals("GET") ? send("admin", "GET", call[1]) : send("admin", call[0], call[1], "id", "a", "name", "b");
            assertEquals(403, response.statusCode(), call[0] + " " + call[1]);
            // Every refusal's plain-text body starts with the same license message.
            assertTrue(new String(response.body(), ISO).startsWith("Invalid License for Amazon S3 Storage Connector"), call[1]);
        }
    }

    @Test
    void bucketsShowTheViewableOnesWithTheirFlags() throws Exception {
        JsonNode buckets = get("buckets");

        // files and scratch, in that order, are the two listed; hidden is left out.
        assertEquals(List.of(files.getId(), scratch.getId()), List.of(buckets.get(0).get("id").asLong(), buckets.get(1).get("id").asLong()));
        assertEquals(2, buckets.size());
        // upload mirrors the create permission: files has create and rename but not delete,
        // scratch has all three.
        assertEquals(List.of(true, true, false), List.of(buckets.get(0).get("upload").asBoolean(), buckets.get(0).get("rename").asBoolean(),
                buckets.get(0).get("delete").asBoolean()));
        assertEquals(List.of(true, true, true), List.of(buckets.get(1).get("upload").asBoolean(), buckets.get(1).get("rename").asBoolean(),
                buckets.get(1).get("delete").asBoolean()));
        assertEquals(files.getName(), get("buckets/" + files.getId()).get("bucketName").asText());
        // A bucket the user may not view gives the same 404 as an id that does not exist.
        assertEquals(404, send("user", "GET", "buckets/" + hidden.getId()).statusCode());
        assertEquals(404, send("user", "GET", "buckets/999").statusCode());
    }

    @Test
    void eachContentEndpointAnswers() throws Exception {
        String content = "buckets/" + files.getId() + "/content";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 200×100 image, twice as wide as high, to test thumbnail scaling.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);

        // A POST with only a name creates a folder, whose id gains a trailing slash.
        assertEquals("docs/", json(send("user", "POST", content, "name", "docs")).get("id").asText());
        // A POST with a path and file parts uploads each file under that path and answers their
        // ids in order.
        assertEquals(List.of("docs/a.txt", "docs/pic.png"),
                ids(json(send("user", "POST", content, "path", "docs/", "file@a.txt", "one", "file@pic.png", png.toString(ISO)))));
        // Uploading a.txt again in the versioned bucket adds a second version rather than a new
        // file.
        json(send("user", "POST", content, "path", "docs/", "file@a.txt", "second"));

        assertEquals(List.of("docs/a.txt", "docs/pic.png"), ids(get(content + "?path=docs/").get("files")));
        JsonNode versions = get(content + "?path=docs/&versions=true").get("files");
        // versions=true lists each version as its own entry, so a.txt appears twice.
        assertEquals(List.of("docs/a.txt", "docs/a.txt", "docs/pic.png"), ids(versions));
        // The two a.txt versions are not assumed to be in order: "one" is 3 bytes and "second" 6,
        // so size picks the first.
        String first = (versions.get(0).get("size").asLong() == 3 ? versions.get(0) : versions.get(1)).get("version").asText();
        assertEquals("pic.png", get(content + "/object?id=docs/pic.png").get("name").asText());
        assertEquals("second", new String(send("user", "GET", content + "/download?path=docs/a.txt").body(), ISO));
        // The version id is URL-encoded because it goes into a query string and may hold
        // characters unsafe there.
        assertEquals("one", new String(send("user", "GET", content + "/download?path=docs/a.txt&version=" + URLEncoder.encode(first, ISO)).body(), ISO));
        BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(send("user", "GET", content + "/thumbnail?path=docs/pic.png&size=W50H50").body()));
        // W50H50 bounds the thumbnail to 50 by 50; the 2:1 image keeps its ratio, so 200×100
        // becomes 50×25.
        assertEquals(List.of(50, 25), List.of(thumbnail.getWidth(), thumbnail.getHeight()));
        // The tree of the versioned bucket shows its one folder, "docs/".
        assertEquals(List.of("docs/"), ids(get(content + "/tree").get("folders")));
    }

    /** In an unversioned bucket, as S3Mock still lists a versioned bucket's removed keys. */
    @Test
    void renameAndDeleteAnswerAndNeedTheirPermissionAndABucket() throws Exception {
        String content = "buckets/" + scratch.getId() + "/content";
        // There is no path field, so a.txt lands at the bucket root.
        json(send("user", "POST", content, "file@a.txt", "x"));

        // PUT renames by id to a bare new name; afterwards only b.txt is listed.
        assertEquals(200, send("user", "PUT", content + "/object", "id", "a.txt", "name", "b.txt").statusCode());
        assertEquals(List.of("b.txt"), ids(get(content).get("files")));
        assertEquals(200, send("user", "DELETE", content + "/object", "id", "b.txt").statusCode());
        assertEquals(0, get(content).get("files").size());
        // files grants no delete, so this is refused with 403 even though the user may view it.
        assertEquals(403, send("user", "DELETE", "buckets/" + files.getId() + "/content/object", "id", "docs/a.txt").statusCode());
        // An unknown bucket id answers 404 on the content endpoint as well.
        assertEquals(404, send("user", "GET", "buckets/999/content").statusCode());
    }
}
