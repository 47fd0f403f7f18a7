/*
 * Checks how S3PermissionManager decides access to a bucket from its user, group and space
 * records, against the host's directory. A host is started once, with an extra space (id 200, key
 * OS) holding page 2000 next to the directory's own page 1000. Every test gets a new bucket, so
 * records granted in one test never reach another. grant writes one record with exactly the listed
 * flags, and allowed asks the manager for a user picked by name and an optional page id.
 */
package org.evritro.confluence.amazons3.bl.impl;

import static org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity.GROUP;
import static org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity.SPACE;
import static org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity.USER;
import static org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionType.CREATE;
import static org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionType.DELETE;
import static org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionType.VIEW;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.Host;
import com.atlassian.confluence.host.HostDirectory;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.Arrays;

import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionType;
import org.evritro.atlassian.amazons3.common.bl.S3BucketPermissionService;
import org.evritro.atlassian.amazons3.common.bl.S3BucketService;
import org.evritro.atlassian.amazons3.common.bl.S3PermissionManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class S3PermissionManagerImplTest {

    private static Host host;
    private static S3PermissionManager manager;
    private static S3BucketPermissionService permissions;
    /**
     * Counts the buckets created so far, giving each one a unique label such as rules-1 and
     * rules-2.
     */
    private static int buckets;

    private S3Bucket bucket;

    @BeforeAll
    static void start() {
        host = Host.start();
        host.directory().addSpace(200, "OS", "Other Space", "admin", "user");
        host.directory().addPage(2000, "OS");
        manager = host.context().getBean(S3PermissionManager.class);
        permissions = host.context().getBean(S3BucketPermissionService.class);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @BeforeEach
    void createBucket() {
        // The endpoint is null; these checks only read permission records and never contact S3.
        bucket = host.context().getBean(S3BucketService.class).create("rules-" + ++buckets, null, "rules", "us-east-1", "key", "secret");
    }

    /**
     * Every flag is set, so any type not listed is stored as false rather than left at its
     * default.
     */
    private void grant(S3BucketPermissionEntity entity, String value, S3BucketPermissionType... types) {
        S3BucketPermission permission = permissions.create(bucket, entity, value);
        permission.setView(Arrays.asList(types).contains(VIEW));
        permission.setCreate(Arrays.asList(types).contains(CREATE));
        permission.setDelete(Arrays.asList(types).contains(DELETE));
        permissions.update(permission);
    }

    /**
     * A null targetId asks about the bucket without any page.
     */
    private boolean allowed(String userName, Long targetId, S3BucketPermissionType type) {
        return manager.hasPermission(host.directory().userByName(userName), targetId, bucket, type);
    }

    @Test
    void noRecordsAndNoUserDeny() {
        // With no records at all, even admin is refused.
        assertFalse(allowed("admin", 1000L, VIEW));
        grant(GROUP, "confluence-users", VIEW);
        // A null user is refused even though a group grant for VIEW exists.
        assertFalse(manager.hasPermission(null, 1000L, bucket, VIEW));
    }

    @Test
    void userRecordsMatchTheKeyAndFallThroughToGroupsWithoutTheFlag() {
        // User records match the user key, key-user, and not the name; the carol record below
        // names a user by name and so never matches.
        grant(USER, "key-user", CREATE);
        grant(USER, "carol", VIEW);
        grant(GROUP, "confluence-users", VIEW);
        assertTrue(allowed("user", null, CREATE));
        // The user record carries no VIEW flag, so VIEW is found through the confluence-users
        // group instead.
        assertTrue(allowed("user", null, VIEW));
        assertFalse(allowed("user", null, DELETE));
        assertFalse(allowed("carol", null, VIEW));
    }

    @Test
    void spaceRecordsRestrictAndNeverGrant() {
        // A space record with all flags set still grants nothing by itself, as the next assertion
        // shows.
        grant(SPACE, "100", VIEW, CREATE, DELETE);
        assertFalse(allowed("user", 1000L, VIEW));

        grant(GROUP, "confluence-users", VIEW);
        // Once a group grants VIEW, page 1000 in space 100 passes, page 2000 in the unlisted space
        // 200 does not, and no page at all does not either.
        assertTrue(allowed("user", 1000L, VIEW));
        assertFalse(allowed("user", 2000L, VIEW));
        assertFalse(allowed("user", null, VIEW));

        grant(USER, "key-carol", VIEW);
        // Even a record that matches carol's key does not open page 1000 to her.
        assertFalse(allowed("carol", 1000L, VIEW));
    }

    @Test
    void unreadableGroupsDeny() {
        // A directory whose group lookup always fails stands in for an unreachable user directory.
        HostDirectory unreadable = new HostDirectory(host.events()) {
            @Override
            public Iterable<Group> getGroups(User user) throws EntityException {
                throw new EntityException("directory down");
            }
        };
        grant(GROUP, "confluence-users", VIEW);
        // Only the first argument is the failing directory; the others stay the host's, so just
        // the group lookup differs.
        S3PermissionManager withUnreadableGroups = new S3PermissionManagerImpl(unreadable, host.directory(), host.directory(), permissions);
        assertTrue(allowed("user", null, VIEW));
        // The same user and grant that pass with the normal manager are refused when the groups
        // cannot be read, and the failure does not escape as an exception.
        assertFalse(withUnreadableGroups.hasPermission(host.directory().userByName("user"), null, bucket, VIEW));
    }
}
