/*
 * Stores bucket configurations through the bucket DAO, and removes a bucket's permission records
 * through the permission DAO when the bucket is deleted. Create, update and delete each end by
 * sending the bucket-updated event with a DTO of the bucket; lookups only read.
 */
package org.evritro.atlassian.amazons3.common.bl.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import net.java.ao.Query;

import org.evritro.atlassian.amazons3.common.ao.dao.S3BucketDao;
import org.evritro.atlassian.amazons3.common.ao.dao.S3BucketPermissionDao;
import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.bl.S3BucketService;
import org.evritro.atlassian.amazons3.common.bl.S3EventManager;
import org.evritro.atlassian.amazons3.common.bl.dto.S3BucketDto;

/**
 * Every change of a bucket sends the bucket-updated event, so each node flushes its cached
 * client of that bucket.
 */
@Named
@Singleton
public class S3BucketServiceImpl implements S3BucketService {

    private final S3BucketDao s3BucketDao;
    private final S3BucketPermissionDao s3BucketPermissionDao;
    private final S3EventManager s3EventManager;

    @Inject
    public S3BucketServiceImpl(S3BucketDao s3BucketDao, S3BucketPermissionDao s3BucketPermissionDao, S3EventManager s3EventManager) {
        this.s3BucketDao = s3BucketDao;
        this.s3BucketPermissionDao = s3BucketPermissionDao;
        this.s3EventManager = s3EventManager;
    }

    @Override
    public S3Bucket findById(long id) {
        return s3BucketDao.findById(id);
    }

    @Override
    public List<S3Bucket> findAll() {
        // A Query with no condition selects every bucket row.
        return s3BucketDao.find(Query.select());
    }

    @Override
    public S3Bucket findByLabel(String label) {
        List<S3Bucket> buckets = s3BucketDao.findByLabel(label);
        // create does not check whether a label is taken, so several buckets may share one. In
        // that case the first bucket the DAO returns is used, and no match gives null.
        return buckets.isEmpty() ? null : buckets.get(0);
    }

    @Override
    public S3Bucket create(String label, String endpoint, String name, String region, String accessKey, String secretKey) {
        // Keys are the column names of the bucket table; the id is left out because it is
        // auto-incremented.
        Map<String, Object> values = new HashMap<>();
        values.put("LABEL", label);
        values.put("ENDPOINT", endpoint);
        values.put("NAME", name);
        values.put("REGION", region);
        values.put("ACCESS_KEY", accessKey);
        values.put("SECRET_KEY", secretKey);
        S3Bucket bucket = s3BucketDao.create(values);
        // The DTO is built from the created entity, so the event already carries the new id.
        s3EventManager.sendBucketUpdatedEvent(toDto(bucket));
        return bucket;
    }

    @Override
    public S3Bucket update(S3Bucket bucket) {
        S3Bucket updated = s3BucketDao.update(bucket);
        // If the DAO update throws, no event is sent.
        s3EventManager.sendBucketUpdatedEvent(toDto(updated));
        return updated;
    }

    @Override
    public void delete(long id) {
        S3Bucket bucket = s3BucketDao.findById(id);
        // An unknown id does nothing: nothing is deleted and no event is sent.
        if (bucket != null) {
            // The bucket's permissions go with it.
            s3BucketPermissionDao.delete(Query.select().where("BUCKET_ID = ?", id));
            // The DTO is taken while the entity still exists; it is what the event carries once
            // the row is gone.
            S3BucketDto dto = toDto(bucket);
            s3BucketDao.delete(bucket);
            s3EventManager.sendBucketUpdatedEvent(dto);
        }
    }

    @Override
    public S3BucketDto toDto(S3Bucket bucket) {
        // Only id, label, name, region and endpoint are copied; upload, rename and delete stay
        // false here.
        S3BucketDto dto = new S3BucketDto();
        dto.setId(bucket.getId());
        dto.setLabel(bucket.getLabel());
        dto.setBucketName(bucket.getName());
        dto.setRegion(bucket.getRegion());
        dto.setEndpoint(bucket.getEndpoint());
        return dto;
    }
}
