/*
 * Removes one bucket permission by id. validate requires the permission to exist. execute looks it
 * up again and deletes it only if it is still present, so a row already removed in between still
 * ends in SUCCESS. The action is reached by GET and requires a security token.
 */
package org.evritro.confluence.amazons3.action;

import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.RequireSecurityToken;

import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;

public class DeletePermissionAction extends EditBucketAction {

    @Override
    public void validate() {
        doPermissionIdValidation(permissionId);
    }

    @Override
    @PermittedMethods({HttpMethod.GET})
    @RequireSecurityToken(true)
    public String execute() {
        S3BucketPermission permission = s3BucketPermissionService.findById(permissionId);
        if (permission != null)
            s3BucketPermissionService.delete(permission);
        return SUCCESS;
    }
}
