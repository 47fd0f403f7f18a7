/*
 * Looks up, creates, updates and deletes bucket configurations, and turns a bucket entity into the
 * DTO the REST layer shows.
 */
package org.evritro.atlassian.amazons3.common.bl;

import java.util.List;

import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.bl.dto.S3BucketDto;

public interface S3BucketService {

    S3Bucket findById(long id);

    List<S3Bucket> findAll();

    /** The bucket with this label, or null. */
    S3Bucket findByLabel(String label);

    S3Bucket create(String label, String endpoint, String name, String region, String accessKey, String secretKey);

    S3Bucket update(S3Bucket bucket);

    void delete(long id);

    S3BucketDto toDto(S3Bucket bucket);
}
