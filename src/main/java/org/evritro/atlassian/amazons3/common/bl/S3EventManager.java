/*
 * Announces a bucket change; the bucket service calls it after each create, update or delete.
 */
package org.evritro.atlassian.amazons3.common.bl;

import org.evritro.atlassian.amazons3.common.bl.dto.S3BucketDto;

public interface S3EventManager {

    void sendBucketUpdatedEvent(S3BucketDto s3Bucket);
}
