/*
 * The four actions a permission grants, checked before content operations.
 */
package org.evritro.atlassian.amazons3.common.ao.model;

public enum S3BucketPermissionType {
    VIEW, CREATE, RENAME, DELETE
}
