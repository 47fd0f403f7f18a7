/*
 * Deletes a bucket configuration only after explicit confirmation. The GET view checks the id and
 * loads the bucket's label for the confirmation page. The POST validates the id again and requires
 * the confirmed flag, which is bound from the request, before execute removes the bucket by id.
 */
package org.evritro.confluence.amazons3.action;

import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.RequireSecurityToken;

import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;

public class DeleteBucketAction extends AbstractBucketAction {

    private boolean confirmed;

    @Override
    @PermittedMethods({HttpMethod.GET})
    public String doDefault() throws Exception {
        doIdValidation(id);

        S3Bucket s3Bucket = getBucket();
        // With an invalid id the label stays unset, and doIdValidation has already recorded the
        // error.
        if (s3Bucket != null)
            label = s3Bucket.getLabel();

        return super.doDefault();
    }

    @Override
    public void validate() {
        doIdValidation(id);

        if (!confirmed) {
            addActionError(getText("org.evritro.confluence.amazon-s3-storage-connector.validation.bucket.confirmation"));
        }

        super.validate();
    }

    @PermittedMethods({HttpMethod.POST})
    @RequireSecurityToken(true)
    public String execute() {
        s3BucketService.delete(id);
        return SUCCESS;
    }

    // field getters/setters

    public boolean isConfirmed() {
        return confirmed;
    }

    @StrutsParameter
    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
