package org.evritro.atlassian.amazons3.common.ao.model;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.PrimaryKey;

/**
 * One permission record of a bucket: the entity it names (a user key, a group name or a space id)
 * and its four flags.
 */
public interface S3BucketPermission extends RawEntity<Long> {

    @AutoIncrement
    @PrimaryKey("ID")
    Long getId();

    S3Bucket getBucket();

    void setBucket(S3Bucket bucket);

    S3BucketPermissionEntity getPermissionEntity();

    void setPermissionEntity(S3BucketPermissionEntity permissionEntity);

    String getValue();

    void setValue(String value);

    boolean isView();

    void setView(boolean view);

    boolean isCreate();

    void setCreate(boolean create);

    boolean isRename();

    void setRename(boolean rename);

    boolean isDelete();

    void setDelete(boolean delete);
}
