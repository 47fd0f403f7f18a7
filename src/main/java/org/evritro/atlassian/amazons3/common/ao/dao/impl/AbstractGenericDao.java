/*
 * Generic Active Objects data access for entities keyed by Long. Each operation passes the
 * subclass's getType() class to the shared ActiveObjects instance, so a subclass only has to name
 * its entity class. The class-level Transactional annotation places these calls under Active
 * Objects transaction handling.
 */
package org.evritro.atlassian.amazons3.common.ao.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.ArrayUtils;
import org.evritro.atlassian.amazons3.common.ao.dao.GenericDao;

@Transactional
public abstract class AbstractGenericDao<T extends RawEntity<Long>> implements GenericDao<T> {

    protected final ActiveObjects ao;

    public AbstractGenericDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public T create(DBParam... params) {
        return ao.create(getType(), params);
    }

    @Override
    public T create(Map<String, Object> map) {
        return ao.create(getType(), map);
    }

    @Override
    public T update(T entity) {
        // Writes the entity's pending field changes to the database and hands back the same
        // instance, not a reloaded one.
        entity.save();
        return entity;
    }

    @Override
    public void update(Query query, EntityStreamCallback<T, Long> streamCallback) {
        ao.stream(getType(), query, streamCallback);
    }

    @Override
    public void delete(T entity) {
        ao.delete(entity);
    }

    @Override
    public void delete(Query query) {
        // Only the query's WHERE clause and its bound parameters are passed on, so any ordering or
        // limit set on the query does not narrow which rows are deleted.
        ao.deleteWithSQL(getType(), query.getWhereClause(), query.getWhereParams());
    }

    @Override
    public List<T> find(Query query) {
        T[] entities = ao.find(getType(), query);
        // A null or empty result gives an immutable empty list; otherwise callers get a modifiable
        // ArrayList copy of the returned array.
        if (ArrayUtils.isEmpty(entities)) {
            return Collections.emptyList();
        }
        return new ArrayList<T>(Arrays.asList(entities));
    }

    @Override
    public T findById(long id) {
        return ao.get(getType(), id);
    }

    @Override
    public int count(Query query) {
        return ao.count(getType(), query);
    }

    protected abstract Class<T> getType();
}
