/*
 * Persistence of permission records, with only the generic operations.
 */
package org.evritro.atlassian.amazons3.common.ao.dao;

import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;

public interface S3BucketPermissionDao extends GenericDao<S3BucketPermission> {
}
