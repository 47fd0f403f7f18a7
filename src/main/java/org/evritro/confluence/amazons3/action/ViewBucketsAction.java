/*
 * Loads every bucket from the bucket service on a GET request and exposes the list through
 * getBuckets for the page to render.
 */
package org.evritro.confluence.amazons3.action;

import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;

import java.util.List;

import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;

/**
 * Action for viewing buckets.
 */
public class ViewBucketsAction extends AbstractBucketAction {

    private List<S3Bucket> buckets;

    @PermittedMethods({HttpMethod.GET})
    public String execute() {
        this.buckets = s3BucketService.findAll();
        return SUCCESS;
    }

    /* Getters */

    public List<S3Bucket> getBuckets(){
        // Null until execute has run.
        return buckets;
    }
}
