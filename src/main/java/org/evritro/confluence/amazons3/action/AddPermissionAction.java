/*
 * Adds a user, group or space permission to a bucket, reusing EditBucketAction's bucket lookup and
 * the shared permission validators. validate checks the bucket id and the entity, and checks the
 * value only after the entity parses, because doPermissionValueValidation needs a parsed entity.
 * execute stores a SPACE permission under the numeric space id and a USER or GROUP permission
 * under the raw value.
 */
package org.evritro.confluence.amazons3.action;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.RequireSecurityToken;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity;

public class AddPermissionAction extends EditBucketAction {

    @Override
    public void validate() {
        doIdValidation(id);
        doPermissionEntityValidation(permissionEntity);
        // value can only be checked for a known entity
        if (StringUtils.isNotBlank(permissionEntity)
                && EnumUtils.isValidEnum(S3BucketPermissionEntity.class, permissionEntity.toUpperCase())) {
            doPermissionValueValidation(getBucket(), S3BucketPermissionEntity.valueOf(permissionEntity.toUpperCase()), value);
        }
    }

    @Override
    @PermittedMethods({HttpMethod.POST})
    @RequireSecurityToken(true)
    public String execute() {
        S3BucketPermissionEntity s3BucketPermissionEntity = S3BucketPermissionEntity.valueOf(permissionEntity.toUpperCase());
        S3BucketPermission s3BucketPermission;
        if (s3BucketPermissionEntity == S3BucketPermissionEntity.SPACE) {
            // The space is looked up again from the key; value validation has already rejected
            // unknown space keys, so getSpace should find it here.
            Space space = this.spaceManager.getSpace(value);
            s3BucketPermission = s3BucketPermissionService.create(getBucket(), s3BucketPermissionEntity, space.getId()+"");
        } else {
            s3BucketPermission = s3BucketPermissionService.create(getBucket(), s3BucketPermissionEntity, value);
        }
        if (s3BucketPermission != null) {
            // On success the created row's id is kept in permissionId; a null from create returns
            // the input view.
            permissionId = s3BucketPermission.getId();
            return SUCCESS;
        }
        return INPUT;
    }
}
