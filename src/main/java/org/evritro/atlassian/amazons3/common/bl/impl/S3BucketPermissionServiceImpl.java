/*
 * Implements the permission service as plain queries through the injected DAO, filtering on the
 * BUCKET_ID, PERMISSION_ENTITY and VALUE columns. Subject kinds are written and matched by their
 * enum name, so create and every finder agree on the stored text. Apart from the DAO the class
 * keeps no state, so the single shared instance serves all callers.
 */
package org.evritro.atlassian.amazons3.common.bl.impl;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.evritro.atlassian.amazons3.common.ao.dao.S3BucketPermissionDao;
import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity;
import org.evritro.atlassian.amazons3.common.bl.S3BucketPermissionService;

@Named
@Singleton
public class S3BucketPermissionServiceImpl implements S3BucketPermissionService {

    private final S3BucketPermissionDao s3BucketPermissionDao;

    @Inject
    public S3BucketPermissionServiceImpl(S3BucketPermissionDao s3BucketPermissionDao) {
        this.s3BucketPermissionDao = s3BucketPermissionDao;
    }

    @Override
    public List<S3BucketPermission> findAll(S3Bucket bucket) {
        // Rows come back in the DAO's query order; a bucket with no records yields an empty list.
        return s3BucketPermissionDao.find(Query.select().where("BUCKET_ID = ?", bucket.getId()));
    }

    @Override
    public S3BucketPermission findById(long id) {
        return s3BucketPermissionDao.findById(id);
    }

    @Override
    public S3BucketPermission findByValue(S3Bucket bucket, S3BucketPermissionEntity entity, String value) {
        // VALUE is double-quoted so it is read as a column name, not as the SQL keyword.
        List<S3BucketPermission> permissions = s3BucketPermissionDao.find(Query.select()
                .where("BUCKET_ID = ? AND PERMISSION_ENTITY = ? AND \"VALUE\" = ?", bucket.getId(), entity.name(), value));
        // Several rows may match; the first one returned is used, and no match gives null.
        return permissions.isEmpty() ? null : permissions.get(0);
    }

    @Override
    public List<S3BucketPermission> findByEntity(S3Bucket bucket, S3BucketPermissionEntity entity) {
        // Every record of one subject kind for the bucket, for example all of its GROUP entries.
        return s3BucketPermissionDao.find(Query.select().where("BUCKET_ID = ? AND PERMISSION_ENTITY = ?", bucket.getId(), entity.name()));
    }

    /**
     * Inserts without looking for an existing record, so repeating the call stores a second row
     * with the same bucket, kind and value.
     */
    @Override
    public S3BucketPermission create(S3Bucket bucket, S3BucketPermissionEntity entity, String value) {
        // A new record grants nothing until its flags are toggled.
        return s3BucketPermissionDao.create(new DBParam("BUCKET_ID", bucket.getId()), new DBParam("PERMISSION_ENTITY", entity.name()),
                new DBParam("VALUE", value), new DBParam("VIEW", false), new DBParam("CREATE", false),
                new DBParam("RENAME", false), new DBParam("DELETE", false));
    }

    @Override
    public S3BucketPermission update(S3BucketPermission permission) {
        return s3BucketPermissionDao.update(permission);
    }

    @Override
    public void delete(S3BucketPermission permission) {
        s3BucketPermissionDao.delete(permission);
    }

    @Override
    public void delete(S3BucketPermissionEntity entity, String value) {
        s3BucketPermissionDao.delete(Query.select().where("PERMISSION_ENTITY = ? AND \"VALUE\" = ?", entity.name(), value));
    }
}
