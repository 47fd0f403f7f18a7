/*
 * Manages the permission records of buckets, each naming a bucket, a subject kind and a value.
 * Records can be found by bucket, by kind or by exact value, and can be created, updated and
 * deleted.
 */
package org.evritro.atlassian.amazons3.common.bl;

import java.util.List;

import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity;

public interface S3BucketPermissionService {

    List<S3BucketPermission> findAll(S3Bucket bucket);

    S3BucketPermission findById(long id);

    /**
     * The record for this bucket, kind and value, or null when there is none.
     */
    S3BucketPermission findByValue(S3Bucket bucket, S3BucketPermissionEntity entity, String value);

    List<S3BucketPermission> findByEntity(S3Bucket bucket, S3BucketPermissionEntity entity);

    S3BucketPermission create(S3Bucket bucket, S3BucketPermissionEntity entity, String value);

    S3BucketPermission update(S3BucketPermission permission);

    void delete(S3BucketPermission permission);

    /** Deletes the permissions of every bucket that name this entity and value. */
    void delete(S3BucketPermissionEntity entity, String value);
}
