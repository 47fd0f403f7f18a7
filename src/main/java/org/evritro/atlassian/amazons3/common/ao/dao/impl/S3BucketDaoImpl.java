/*
 * Active Objects DAO for S3Bucket rows that reuses the generic operations and adds a lookup by
 * label, registered as a named singleton for injection.
 */
package org.evritro.atlassian.amazons3.common.ao.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import net.java.ao.Query;

import org.evritro.atlassian.amazons3.common.ao.dao.S3BucketDao;
import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;

@Named
@Singleton
public class S3BucketDaoImpl extends AbstractGenericDao<S3Bucket> implements S3BucketDao {

    @Inject
    public S3BucketDaoImpl(ActiveObjects ao) {
        super(ao);
    }

    @Override
    protected Class<S3Bucket> getType() {
        return S3Bucket.class;
    }

    @Override
    public List<S3Bucket> findByLabel(String label) {
        // Matches the LABEL column exactly, with the label bound as a parameter; zero, one or
        // several buckets may come back.
        return find(Query.select().where("LABEL = ?", label));
    }
}
