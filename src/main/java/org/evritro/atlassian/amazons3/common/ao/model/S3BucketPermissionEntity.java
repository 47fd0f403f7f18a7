/*
 * The kinds of subject a permission record names, stored by enum name.
 */
package org.evritro.atlassian.amazons3.common.ao.model;

public enum S3BucketPermissionEntity {
    USER, GROUP, SPACE
}
