/*
 * Starts a fresh host for each test and checks how the plugin's components are wired and how its
 * stored data follows changes. The first test scans the classpath for @Named classes and requires
 * exactly one bean of each type, plus a REST bean chosen by which JAX-RS version is present. The
 * others check that deleting a bucket removes its permission records, and that removing a space,
 * group or user from the directory deletes only the records that point at it.
 */
package org.evritro.confluence.config;

import static org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity.GROUP;
import static org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity.SPACE;
import static org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.Host;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Named;

import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity;
import org.evritro.atlassian.amazons3.common.bl.S3BucketPermissionService;
import org.evritro.atlassian.amazons3.common.bl.S3BucketService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

class PluginStartTest {

    private Host host;
    private S3BucketService buckets;
    private S3BucketPermissionService permissions;

    @BeforeEach
    void start() {
        // A new host per test keeps directory removals and stored rows from one test out of the
        // next.
        host = Host.start();
        buckets = host.context().getBean(S3BucketService.class);
        permissions = host.context().getBean(S3BucketPermissionService.class);
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void everyNamedComponentAndTheConfigOfThePresentRestStackStart() throws Exception {
        // Passing false turns off the default filters, so only classes annotated with @Named count
        // as candidates.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Named.class));
        List<String> named = scanner.findCandidateComponents("org.evritro").stream().map(BeanDefinition::getBeanClassName).collect(Collectors.toList());
        // A lower bound guards against a scan that finds nothing, which would pass the loop below
        // without checking anything.
        assertTrue(named.size() >= 14, named.toString());
        for (String type : named) {
            // Exactly one bean per type: zero means the component was not started, and two would
            // make injection by type ambiguous.
            assertEquals(1, host.context().getBeanNamesForType(Class.forName(type)).length, type);
        }

        // DynamicFeature only exists from JAX-RS 2 on, so its presence on the classpath tells
        // Jersey 2 from Jersey 1.
        boolean jersey2 = getClass().getClassLoader().getResource("javax/ws/rs/container/DynamicFeature.class") != null;
        // Under Jersey 2 the license check is registered as a feature bean, otherwise as a filter
        // factory bean; each run expects exactly one of the two.
        assertEquals(jersey2, host.context().containsBean("allowedFeatureFeature"));
        assertEquals(!jersey2, host.context().containsBean("s3LicenseFilterFactory"));
    }

    private S3BucketPermission grant(S3Bucket bucket, S3BucketPermissionEntity entity, String value) {
        return permissions.create(bucket, entity, value);
    }

    private List<String> values(S3Bucket bucket) {
        // Each record becomes ENTITY:value, such as GROUP:confluence-users, in the order findAll
        // returns them.
        return permissions.findAll(bucket).stream().map(p -> p.getPermissionEntity() + ":" + p.getValue()).collect(Collectors.toList());
    }

    @Test
    void aDeletedBucketTakesItsPermissions() {
        S3Bucket deleted = buckets.create("deleted", null, "deleted", "us-east-1", "key", "secret");
        S3Bucket kept = buckets.create("kept", null, "kept", "us-east-1", "key", "secret");
        S3BucketPermission gone = grant(deleted, GROUP, "confluence-users");
        grant(kept, GROUP, "confluence-users");

        // Deleting one bucket must take only its own record; the record on the kept bucket has the
        // same value and has to survive.
        buckets.delete(deleted.getId());

        assertNull(buckets.findById(deleted.getId()));
        assertNull(permissions.findById(gone.getId()));
        assertEquals(List.of("GROUP:confluence-users"), values(kept));
    }

    @Test
    void removalsDeleteJustTheMatchingPermissions() {
        // A second space gives a space record that no removal touches.
        host.directory().addSpace(200, "OS", "Other Space");
        S3Bucket bucket = buckets.create("events", null, "events", "us-east-1", "key", "secret");
        grant(bucket, SPACE, "100");
        grant(bucket, SPACE, "200");
        grant(bucket, GROUP, "confluence-users");
        grant(bucket, GROUP, "confluence-administrators");
        grant(bucket, USER, "key-carol");
        grant(bucket, USER, "key-user");

        // DS is the space stored as id 100, so removing it deletes SPACE:100 and leaves SPACE:200.
        host.directory().removeSpace("DS");
        host.directory().removeGroup("confluence-users");
        // Removing carol by name deletes the record stored under her key, key-carol.
        host.directory().removeUser("carol");

        // The records left are the untouched one of each kind, in the order they were granted.
        assertEquals(List.of("SPACE:200", "GROUP:confluence-administrators", "USER:key-user"), values(bucket));
    }
}
