/*
 * Shared base for the bucket permission actions, adding permission form fields and validators on
 * top of the bucket action. Struts binds permissionId, permissionEntity, permissionType and value
 * from request parameters through the annotated setters, while the group manager, space manager
 * and permission service arrive through plain setters. Subclasses call the validators from their
 * validate methods. Each validator reports problems through addActionError or addFieldError
 * instead of throwing, so several can run and collect errors in one pass.
 */
package org.evritro.confluence.amazons3.action;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionType;
import org.evritro.atlassian.amazons3.common.bl.S3BucketPermissionService;

public abstract class AbstractPermissionAction extends AbstractBucketAction {

    /**
     * Used only to check that a group name exists when a GROUP permission is validated.
     */
    protected GroupManager groupManager;
    protected S3BucketPermissionService s3BucketPermissionService;
    /**
     * Resolves space keys to spaces when SPACE permissions are validated and created, and space
     * ids back to names for display.
     */
    protected SpaceManager spaceManager;

    /**
     * Holds the id of the permission to delete; after a successful add, AddPermissionAction stores
     * the new row's id here.
     */
    protected Long permissionId;
    protected String permissionEntity;
    protected String permissionType;
    /**
     * The raw value as typed: a user key, group name or space key, depending on the entity. SPACE
     * permissions are stored under the space id instead of this key.
     */
    protected String value;

    protected S3Bucket bucket;

    // dependencies

    public void setGroupManager(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    public void setS3BucketPermissionService(S3BucketPermissionService s3BucketPermissionService) {
        this.s3BucketPermissionService = s3BucketPermissionService;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    // field getters/setters

    public Long getPermissionId() {
        return permissionId;
    }

    @StrutsParameter
    public void setPermissionId(Long permissionId) {
        this.permissionId = permissionId;
    }

    public String getPermissionEntity() {
        return permissionEntity;
    }

    @StrutsParameter
    public void setPermissionEntity(String permissionEntity) {
        this.permissionEntity = permissionEntity;
    }

    public String getPermissionType() {
        return permissionType;
    }

    @StrutsParameter
    public void setPermissionType(String permissionType) {
        this.permissionType = permissionType;
    }

    public String getValue() {
        return value;
    }

    @StrutsParameter
    public void setValue(String value) {
        this.value = value;
    }

    // common validators: permission delete

    protected void doPermissionIdValidation(Long permissionId) {
        // A null id is reported as empty. Otherwise the service lookup must find a row, so the id
        // of a deleted or never-created permission is reported as invalid.
        if (permissionId == null) {
            addActionError(getText("org.evritro.confluence.amazon-s3-storage-connector.validation.permission.id.empty"));
        } else {
            S3BucketPermission s3BucketPermission = s3BucketPermissionService.findById(permissionId);
            if (s3BucketPermission == null) {
                addActionError(getText("org.evritro.confluence.amazon-s3-storage-connector.validation.permission.id.invalid"));
            }
        }
    }

    // common validators: permission add

    protected void doPermissionEntityValidation(String permissionEntity) {
        if (StringUtils.isBlank(permissionEntity)) {
            addActionError(getText("org.evritro.confluence.amazon-s3-storage-connector.validation.permission.entity.empty"));
        } else {
            try {
                // valueOf is case-sensitive, so the input is upper-cased first: "group" and
                // "Group" both resolve to GROUP, and an unknown name throws
                // IllegalArgumentException, which becomes an action error.
                S3BucketPermissionEntity.valueOf(permissionEntity.toUpperCase());
            } catch (IllegalArgumentException e) {
                addActionError(getText("org.evritro.confluence.amazon-s3-storage-connector.validation.permission.entity.invalid"));
            }
        }
    }

    protected void doPermissionTypeValidation(String permissionType) {
        if (StringUtils.isBlank(permissionType)) {
            addActionError(getText("org.evritro.confluence.amazon-s3-storage-connector.validation.permission.type.empty"));
        } else {
            try {
                // The same upper-cased lookup against S3BucketPermissionType; this only checks
                // that the type is a known constant.
                S3BucketPermissionType.valueOf(permissionType.toUpperCase());
            } catch (IllegalArgumentException e) {
                addActionError(getText("org.evritro.confluence.amazon-s3-storage-connector.validation.permission.type.invalid"));
            }
        }
    }

    /**
     * Blank values are rejected. A duplicate for the same bucket and entity reports "exists",
     * a space looked up by the space id that is stored. Otherwise the value must name an existing user key, group name or space
     * key. These errors attach to the "value" field.
     */
    protected void doPermissionValueValidation(S3Bucket s3Bucket, S3BucketPermissionEntity permissionEntity, String permissionValue) {
        if (StringUtils.isBlank(permissionValue)) {
            addActionError(getText("org.evritro.confluence.amazon-s3-storage-connector.validation.permission.value.empty"));
        } else {
            // Only SPACE values are resolved here. An unknown key leaves space null, so the
            // duplicate lookup falls back to the raw key and the SPACE branch below then reports
            // it as invalid.
            Space space = permissionEntity == S3BucketPermissionEntity.SPACE ? this.spaceManager.getSpace(permissionValue) : null;
            // space.getId() + "" builds the decimal string, so a space with id 42 is looked up as
            // "42", the same form AddPermissionAction stores.
            S3BucketPermission s3BucketPermission = s3BucketPermissionService.findByValue(s3Bucket, permissionEntity, space != null ? space.getId() + "" : permissionValue);
            if (s3BucketPermission != null) {
                addFieldError("value", getText("org.evritro.confluence.amazon-s3-storage-connector.validation.permission.value.exists"));
            } else {
                if (permissionEntity == S3BucketPermissionEntity.USER) {
                    // userAccessor comes from the parent action, and the value is matched as a
                    // user key, not as a username.
                    User user = userAccessor.getUserByKey(new UserKey(permissionValue));
                    if (user == null)
                        addFieldError("value", getText("org.evritro.confluence.amazon-s3-storage-connector.validation.permission.value.invalid"));
                } else if (permissionEntity == S3BucketPermissionEntity.GROUP) {
                    Group group = null;
                    // An EntityException leaves group null, so a lookup failure is reported as an
                    // invalid value instead of propagating.
                    try {
                        group = groupManager.getGroup(permissionValue);
                    } catch (EntityException e) {
                        // ignore
                    }
                    if (group == null)
                        addFieldError("value", getText("org.evritro.confluence.amazon-s3-storage-connector.validation.permission.value.invalid"));
                } else if (permissionEntity == S3BucketPermissionEntity.SPACE) {
                    // The value is a space key, looked up above.
                    if (space == null)
                        addFieldError("value", getText("org.evritro.confluence.amazon-s3-storage-connector.validation.permission.value.invalid"));
                }
            }
        }
    }
}
