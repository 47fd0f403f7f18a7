/*
 * Edits an existing bucket and also serves as the base for the permission add and delete actions.
 * The GET view validates the id and copies the stored bucket's fields into the form. The POST
 * validates every field again, runs a connection test, and writes the fields back through
 * s3BucketService.update. The public helpers list a bucket's permissions by entity and turn stored
 * space ids and user keys into readable names.
 */
package org.evritro.confluence.amazons3.action;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.RequireSecurityToken;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity;

public class EditBucketAction extends AbstractPermissionAction {

    @Override
    @PermittedMethods({HttpMethod.GET})
    public String doDefault() throws Exception {
        doIdValidation(id);

        S3Bucket s3Bucket = getBucket();
        if (s3Bucket != null) {
            label = s3Bucket.getLabel();
            name = s3Bucket.getName();
            endpoint = s3Bucket.getEndpoint();
            region = s3Bucket.getRegion();
            accessKey = s3Bucket.getAccessKey();
            secretKey = s3Bucket.getSecretKey();
        }

        return super.doDefault();
    }

    @Override
    public void validate() {
        doIdValidation(id);
        doLabelValidation(label);
        doEndpointValidation(endpoint);
        doNameValidation(name);
        doRegionValidation(region);
        doAccessKeyValidation(accessKey);
        doSecretKeyValidation(secretKey);
        doTestConnectionValidation(endpoint, name, region, accessKey, secretKey);

        super.validate();
    }

    @PermittedMethods({HttpMethod.POST})
    @RequireSecurityToken(true)
    public String execute() {
        // getBucket is used without a null check; this relies on validate having rejected an
        // unknown id before execute runs.
        S3Bucket s3Bucket = getBucket();
        s3Bucket.setLabel(label);
        s3Bucket.setEndpoint(StringUtils.isBlank(endpoint) ? null : endpoint);
        s3Bucket.setName(name);
        s3Bucket.setRegion(region);
        s3Bucket.setAccessKey(accessKey);
        s3Bucket.setSecretKey(secretKey);
        s3BucketService.update(s3Bucket);
        return SUCCESS;
    }

    // permissions helpers

    public List<S3BucketPermission> getPermissions(String permissionEntity) {
        // The entity name is upper-cased before valueOf, so "space" and "SPACE" both work, and an
        // unknown name throws IllegalArgumentException.
        return s3BucketPermissionService.findByEntity(getBucket(), S3BucketPermissionEntity.valueOf(permissionEntity.toUpperCase()));
    }

    public String getSpaceName(String spaceId) {
        // SPACE permissions store the space id as a decimal string, so it is parsed back to a
        // long. A missing space falls back to showing the raw id.
        Space space = this.spaceManager.getSpace(Long.parseLong(spaceId));
        if (space == null)
            return spaceId;

        return space.getName();
    }

    public String getUserName(String userKey) {
        // An unknown user key is shown as it is instead of failing the page.
        User user = userAccessor.getUserByKey(new UserKey(userKey));
        if (user == null)
            return userKey;

        return user.getName();
    }
}
