/*
 * Answers whether a user may take one action on a bucket for a given targetId. The second form
 * takes permission records the caller has already loaded, in place of the bucket.
 */
package org.evritro.atlassian.amazons3.common.bl;

import java.util.List;

import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionType;

public interface S3PermissionManager {

    boolean hasPermission(Object user, Long targetId, S3Bucket bucket, S3BucketPermissionType permissionType);

    boolean hasPermission(List<S3BucketPermission> permissions, Object user, Long targetId, S3BucketPermissionType permissionType);
}
