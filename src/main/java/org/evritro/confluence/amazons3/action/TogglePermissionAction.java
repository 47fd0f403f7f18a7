/*
 * Flips one boolean flag (view, create, rename or delete) on a stored bucket permission and saves
 * it. The request values permissionId and permissionType, and the permission service, come from
 * the parent action. validate checks both values, and execute loads the record, picks the flag
 * named by the type and writes the changed record back.
 */
package org.evritro.confluence.amazons3.action;

import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.RequireSecurityToken;

import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionType;

/**
 * Action for toggling permission.
 */
public class TogglePermissionAction extends EditBucketAction {


    @Override
    public void validate(){
        doPermissionIdValidation(permissionId);
        doPermissionTypeValidation(permissionType);
    }

    @Override
    @PermittedMethods({HttpMethod.GET})
    @RequireSecurityToken(true)
    public String execute(){
        final S3BucketPermission s3BucketPermission = s3BucketPermissionService.findById(permissionId);
        // The type is upper-cased before the enum lookup, so "view" and "View" both resolve to
        // VIEW.
        final S3BucketPermissionType s3BucketPermissionType = S3BucketPermissionType.valueOf(permissionType.toUpperCase());
        if (s3BucketPermissionType == S3BucketPermissionType.VIEW){
            s3BucketPermission.setView(!s3BucketPermission.isView());
        } else if (s3BucketPermissionType == S3BucketPermissionType.CREATE){
            s3BucketPermission.setCreate(!s3BucketPermission.isCreate());
        } else if (s3BucketPermissionType == S3BucketPermissionType.RENAME){
            s3BucketPermission.setRename(!s3BucketPermission.isRename());
        } else if (s3BucketPermissionType == S3BucketPermissionType.DELETE){
            s3BucketPermission.setDelete(!s3BucketPermission.isDelete());
        }
        // The update runs after the branch chain, so the record is written back with the one
        // flipped flag.
        s3BucketPermissionService.update(s3BucketPermission);
        return SUCCESS;
    }
}
