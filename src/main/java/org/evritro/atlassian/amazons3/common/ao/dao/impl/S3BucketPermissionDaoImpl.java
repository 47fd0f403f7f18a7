/*
 * Active Objects DAO for S3BucketPermission rows that adds nothing to the inherited generic
 * operations beyond naming the entity class. It carries javax.transaction.Transactional, while the
 * base class carries the Active Objects Transactional annotation.
 */
package org.evritro.atlassian.amazons3.common.ao.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.transaction.Transactional;

import org.evritro.atlassian.amazons3.common.ao.dao.S3BucketPermissionDao;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;

/**
 * @see org.evritro.atlassian.amazons3.common.ao.dao.S3BucketPermissionDao
 */
@Named
@Singleton
@Transactional
public class S3BucketPermissionDaoImpl extends AbstractGenericDao<S3BucketPermission> implements S3BucketPermissionDao {

    @Inject
    public S3BucketPermissionDaoImpl(ActiveObjects ao) {
        super(ao);
    }

    @Override
    protected Class<S3BucketPermission> getType() {
        return S3BucketPermission.class;
    }
}
