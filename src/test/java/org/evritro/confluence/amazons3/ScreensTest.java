/*
 * Drives the plugin's admin screens, the macro's page view and the admin index over real HTTP,
 * against a host served by an embedded server and an S3 endpoint on a local port. The one-time
 * setup creates a bucket on that endpoint, starts the host with a license manager that reads the
 * mutable licensed flag, and serves it on a free port. Each test seeds data through the host's
 * service beans, posts forms with a freshly scraped XSRF token, and then checks both the HTML it
 * gets back and the stored state read back through the same beans.
 */
package org.evritro.confluence.amazons3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.Host;
import com.atlassian.confluence.host.HostLauncher;
import com.atlassian.confluence.host.HostPlugins;
import com.atlassian.confluence.host.HostS3;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity;
import org.evritro.atlassian.amazons3.common.bl.S3BucketPermissionService;
import org.evritro.atlassian.amazons3.common.bl.S3BucketService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/** The admin screens, the macro's page and the admin index, over HTTP against the launched host. */
class ScreensTest {

    /**
     * The timestamp suffix keeps the bucket name different on every run, so creating it on an S3
     * endpoint that is still running from an earlier run does not clash with a bucket left there.
     */
    private static final String S3_BUCKET = "screens-" + System.currentTimeMillis();
    private static final String ADMIN = "/admin/plugins/amazon-s3/";

    /**
     * Read on every getLicense call, so a test changes the license at once by setting it; each
     * macro test sets it itself before loading the page.
     */
    private static boolean licensed;
    private static String s3;
    private static Host host;
    private static Server server;
    private static S3BucketService buckets;
    private static S3BucketPermissionService permissions;

    @BeforeAll
    static void start() throws Exception {
        // The port comes from the s3.port system property and falls back to 9090; the same address
        // becomes every bucket's endpoint.
        int port = Integer.getInteger("s3.port", 9090);
        HostS3.ensureRunning(port);
        s3 = "http://127.0.0.1:" + port;
        // Path-style addressing and fixed credentials match the endpoint and credentials the tests
        // later store for their buckets.
        try (S3Client client = S3Client.builder().endpointOverride(URI.create(s3)).region(Region.US_EAST_1).forcePathStyle(true)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key", "secret"))).build()) {
            // Only this name exists on the endpoint, so the adding test's "-missing" name fails
            // the connection test.
            client.createBucket(b -> b.bucket(S3_BUCKET));
        }
        host = Host.start(new PluginLicenseManager() {
            @Override
            public Option<PluginLicense> getLicense() {
                // Some wraps a lambda license whose one method answers true; none makes the plugin
                // see no license at all.
                return licensed ? Option.some(() -> true) : Option.none();
            }

            @Override
            public String getPluginKey() {
                return HostPlugins.PLUGIN_KEY;
            }
        });
        // Port 0 lets the server take any free port; call() resolves every path against
        // server.getURI(), so the actual number is never needed.
        server = HostLauncher.serve(host, 0);
        // The service beans are fetched from the running host so tests can create and inspect rows
        // directly, without going through the screens.
        buckets = host.context().getBean(S3BucketService.class);
        permissions = host.context().getBean(S3BucketPermissionService.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // The server is stopped before the host closes, so no request can still reach a closed
        // host.
        server.stop();
        host.close();
    }

    @Test
    void addBucketValidatesTestsTheConnectionAndStores() throws Exception {
        // An empty label is refused before any connection test is made.
        assertTrue(add("", S3_BUCKET).body().contains("Enter a label."));
        // A name that does not exist on the endpoint fails the connection test, and the following
        // line checks that nothing was stored under that label.
        assertTrue(add("Unreachable", S3_BUCKET + "-missing").body().contains("The bucket could not be reached with these settings."));
        assertNull(buckets.findByLabel("Unreachable"));

        // A valid add answers with a redirect and not a page; HttpClient does not follow redirects
        // by default, so the 302 and its Location stay visible.
        HttpResponse<String> stored = add("Docs", S3_BUCKET);
        S3Bucket bucket = buckets.findByLabel("Docs");
        assertEquals(302, stored.statusCode());
        // The redirect goes to the edit screen of the new row, so its id must match the one that
        // findByLabel returns.
        assertTrue(stored.headers().firstValue("Location").orElseThrow().endsWith("edit-bucket!default.action?id=" + bucket.getId()));
        assertEquals(S3_BUCKET, bucket.getName());
        // Labels are unique: the same label is refused even though the name and endpoint are
        // valid.
        assertTrue(add("Docs", S3_BUCKET).body().contains("A bucket with this label already exists."));
        assertTrue(call("GET", "admin", ADMIN + "view-buckets.action", null).body().contains("Docs"));
    }

    @Test
    void editBucketShowsTheStoredValuesAndSavesNewOnes() throws Exception {
        long id = buckets.create("Edit me", s3, S3_BUCKET, "us-east-1", "key", "secret").getId();
        // The edit form is loaded first, both to check that stored values are prefilled and to
        // take its XSRF token for the post.
        String page = call("GET", "admin", ADMIN + "edit-bucket!default.action?id=" + id, null).body();
        assertTrue(page.contains("value=\"Edit me\""));

        // Every field is posted again, because the form replaces all the bucket's settings; only
        // the label changes here.
        HttpResponse<String> saved = call("POST", "admin", ADMIN + "edit-bucket.action",
                form("atl_token", token(page), "id", id, "label", "Edited", "endpoint", s3, "name", S3_BUCKET, "region", "us-east-1", "accessKey", "key", "secretKey", "secret"));
        assertEquals(302, saved.statusCode());
        assertEquals("Edited", buckets.findById(id).getLabel());
    }

    @Test
    void deleteBucketNeedsConfirmation() throws Exception {
        long id = buckets.create("Delete me", s3, S3_BUCKET, "us-east-1", "key", "secret").getId();
        String page = call("GET", "admin", ADMIN + "delete-bucket!default.action?id=" + id, null).body();
        assertTrue(page.contains("Delete me"));

        // Without the confirmed field the post comes back with the form and its message, and the
        // row stays.
        HttpResponse<String> unconfirmed = call("POST", "admin", ADMIN + "delete-bucket.action", form("atl_token", token(page), "id", id));
        assertTrue(unconfirmed.body().contains("Confirm that the bucket is to be deleted."));
        assertTrue(buckets.findById(id) != null);

        // The token from the same page is reused for a second post, so it stays valid across
        // submissions.
        assertEquals(302, call("POST", "admin", ADMIN + "delete-bucket.action", form("atl_token", token(page), "id", id, "confirmed", true)).statusCode());
        assertNull(buckets.findById(id));
    }

    @Test
    void permissionsAreAddedCheckedToggledAndDeleted() throws Exception {
        S3Bucket bucket = buckets.create("Granted", s3, S3_BUCKET, "us-east-1", "key", "secret");
        long id = bucket.getId();
        String token = token(call("GET", "admin", ADMIN + "edit-bucket!default.action?id=" + id, null).body());
        // One refusal per entity kind; each value names nothing that exists in the host directory.
        for (String[] unknown : new String[][] {{"USER", "key-nobody"}, {"GROUP", "nobody"}, {"SPACE", "NOPE"}}) {
            HttpResponse<String> refused = call("POST", "admin", ADMIN + "add-permission.action",
                    form("atl_token", token, "id", id, "permissionEntity", unknown[0], "value", unknown[1]));
            // The entity kind is the assertion message, so a failure names which kind was
            // accepted.
            assertTrue(refused.body().contains("No such user, group or space."), unknown[0]);
        }
        assertEquals(302, call("POST", "admin", ADMIN + "add-permission.action", form("atl_token", token, "id", id, "permissionEntity", "SPACE", "value", "DS")).statusCode());
        assertTrue(call("POST", "admin", ADMIN + "add-permission.action", form("atl_token", token, "id", id, "permissionEntity", "SPACE", "value", "DS")).body()
                .contains("This bucket already has a permission for it."));
        assertEquals(302, call("POST", "admin", ADMIN + "add-permission.action", form("atl_token", token, "id", id, "permissionEntity", "USER", "value", "key-user")).statusCode());
        // The space was added by its key DS but is stored by its id, 100, so it is looked up by
        // that id here.
        S3BucketPermission space = permissions.findByValue(bucket, S3BucketPermissionEntity.SPACE, "100");
        String form = call("GET", "admin", ADMIN + "edit-bucket!default.action?id=" + id, null).body();
        // The edit page shows the space by its name and the user key-user by its name, user,
        // rather than by the stored values.
        assertTrue(form.contains("Demo Space") && form.contains("<td>user</td>"), form);

        boolean view = space.isView();
        // The toggle and delete links are taken from the rendered page, with &amp; in the match
        // because the HTML escapes it, so the test uses the exact links the screen offers.
        call("GET", "admin", link(form, "toggle-permission.action?id=" + id + "&amp;permissionId=" + space.getId() + "&amp;permissionType=VIEW"), null);
        assertEquals(!view, permissions.findById(space.getId()).isView());

        // Deleting the permission leaves the bucket in place; only the permission row is gone.
        call("GET", "admin", link(form, "delete-permission.action?id=" + id + "&amp;permissionId=" + space.getId()), null);
        assertNull(permissions.findById(space.getId()));
    }

    @Test
    void macroShowsItsErrorsOrTheBrowserWithItsParameters() throws Exception {
        // The macro only renders its browser with a license, and the flag is static, so this test
        // sets it itself rather than depend on test order.
        licensed = true;
        S3Bucket bucket = buckets.create("Macro", s3, S3_BUCKET, "us-east-1", "key", "secret");
        S3BucketPermission group = permissions.create(bucket, S3BucketPermissionEntity.GROUP, "confluence-administrators");
        group.setView(true);
        group.setCreate(true);
        permissions.update(group);

        // No bucket parameter at all gives the selection message.
        assertTrue(page("admin", "").contains("S3 bucket must be selected"));
        assertTrue(page("admin", "&bucket=999999").contains("The configured S3 bucket does not exist anymore."));
        // A non-numeric id is treated like an id with no row, not as a server error.
        assertTrue(page("admin", "&bucket=abc").contains("The configured S3 bucket does not exist anymore."));
        // Only confluence-administrators is granted, so the plain user is refused while admin,
        // below, is let through.
        assertTrue(page("user", "&bucket=" + bucket.getId()).contains("You do not have permission to view this S3 bucket."));

        // Each macro parameter must reach the browser element: for example thumbnailsSize=100
        // becomes W100H100, and the target id is the page id 1000.
        String browser = page("admin", "&bucket=" + bucket.getId() + "&path=docs/&title=Files&thumbnails=true&thumbnailsSize=100&orderField=SIZE&orderType=DESC");
        // allow-create is true and allow-delete false because the group grant sets view and create
        // but not delete; versions stays false because it is not passed.
        for (String expected : new String[] {"data-bucket-id=\"" + bucket.getId() + "\"", "data-path=\"docs/\"", "<h3>Files</h3>", "data-target-id=\"1000\"",
                "data-thumbnails=\"true\"", "data-thumbnail-size=\"W100H100\"", "data-order-field=\"SIZE\"", "data-order-type=\"DESC\"",
                "data-versions=\"false\"", "data-allow-create=\"true\"", "data-allow-delete=\"false\"", "amazon-s3-macro.js\"></script>"}) {
            assertTrue(browser.contains(expected), expected);
        }
        // With a license the macro script is served from the plugin's resource path; the request
        // is anonymous.
        assertEquals(200, call("GET", null, "/download/resources/" + HostPlugins.PLUGIN_KEY + ":amazon-s3-macro-resources/amazon-s3-macro.js", null).statusCode());
    }

    @Test
    void withoutLicenseTheMacroShowsTheInvalidLicenseMessageWithoutItsScript() throws Exception {
        licensed = false;
        String page = page("admin", "&bucket=1");
        assertTrue(page.contains("the license is missing or not valid"));
        // Without a license no script tag is emitted at all, and the script resource itself
        // answers 404.
        assertFalse(page.contains("<script"));
        assertEquals(404, call("GET", null, "/download/resources/" + HostPlugins.PLUGIN_KEY + ":amazon-s3-macro-resources/amazon-s3-macro.js", null).statusCode());
    }

    @Test
    void adminSectionIsLeftToAnEarlierLoadedPluginThatOwnsIt() throws Exception {
        assertTrue(call("GET", "admin", "/admin/index.action", null).body().contains("view-buckets.action\">S3 buckets</a>"));
        // Date 0 makes the other plugin count as loaded first; once it owns the same section key,
        // the index no longer shows this plugin's link.
        host.plugins().addPlugin("org.example.other", new Date(0)).addSection("amazon-s3-admin-section", "system.admin");
        assertFalse(call("GET", "admin", "/admin/index.action", null).body().contains("view-buckets.action"));
    }

    private static HttpResponse<String> add(String label, String name) throws Exception {
        // The add form is fetched on every call so each post carries a current token.
        String page = call("GET", "admin", ADMIN + "add-bucket!default.action", null).body();
        return call("POST", "admin", ADMIN + "add-bucket.action",
                form("atl_token", token(page), "label", label, "endpoint", s3, "name", name, "region", "us-east-1", "accessKey", "key", "secretKey", "secret"));
    }

    /** The XSRF token of the page's form. */
    private static String token(String page) {
        // The token is taken from the value attribute of the hidden atl_token input; the test
        // fails with the whole page as its message if the page has none.
        Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(token.find(), page);
        return token.group(1);
    }

    /** The address of the page's link that starts so. */
    private static String link(String page, String start) {
        int i = page.indexOf(start);
        assertTrue(i >= 0, start);
        // Everything from the match up to the closing quote is the href; &amp; is turned back into
        // & and the admin prefix is added to make a path that call() can use.
        return ADMIN + page.substring(i, page.indexOf('"', i)).replace("&amp;", "&");
    }

    private static String page(String user, String parameters) throws Exception {
        // The parameters are appended raw after pageId=1000, so each one must start with &.
        return call("GET", user, "/pages/viewpage.action?pageId=1000" + parameters, null).body();
    }

    /**
     * Takes alternating names and values: for example ("id", 5, "label", "A B") gives
     * id=5&label=A+B. Only values are URL-encoded and non-strings go through String.valueOf, so
     * longs and booleans can be passed; an odd count throws.
     */
    private static String form(Object... pairs) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    private static HttpResponse<String> call(String method, String user, String path, String form) throws Exception {
        // The form Content-Type is sent on every request, GET included; a null form sends an empty
        // body.
        HttpRequest.Builder request = HttpRequest.newBuilder(server.getURI().resolve(path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))
                .header("Content-Type", "application/x-www-form-urlencoded");
        if (user != null) {
            // Basic authentication as the named user with the password "x"; a null user makes an
            // anonymous request.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
