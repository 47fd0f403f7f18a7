/*
 * Creates a new S3 bucket configuration. A GET shows the empty form, and a POST carrying a
 * security token runs validate and then execute. validate checks every field, runs a live
 * connection test with the supplied settings, and requires a unique label. execute stores a blank
 * endpoint as null.
 */
package org.evritro.confluence.amazons3.action;

import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.RequireSecurityToken;

import org.apache.commons.lang3.StringUtils;
import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;

public class AddBucketAction extends AbstractBucketAction {

    @Override
    @PermittedMethods({HttpMethod.GET})
    public String doDefault() throws Exception {
        return INPUT;
    }

    @Override
    public void validate() {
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
        S3Bucket s3Bucket = s3BucketService.create(label, StringUtils.isBlank(endpoint) ? null : endpoint, name, region, accessKey, secretKey);
        if (s3Bucket != null) {
            // The new bucket's id is kept on the action; a null from create sends the user back to
            // the input form.
            id = s3Bucket.getId();
            return SUCCESS;
        }
        return INPUT;
    }

    // common validators: bucket add

    @Override
    protected void doLabelValidation(String label) {
        // This override rejects a label that any stored bucket already uses, in addition to a
        // blank label.
        if (StringUtils.isBlank(label)) {
            addFieldError("label", getText("org.evritro.confluence.amazon-s3-storage-connector.validation.bucket.label.empty"));
        } else {
            S3Bucket s3Bucket = s3BucketService.findByLabel(label);
            if (s3Bucket != null) {
                addFieldError("label", getText("org.evritro.confluence.amazon-s3-storage-connector.validation.bucket.label.exists"));
            }
        }
    }
}
