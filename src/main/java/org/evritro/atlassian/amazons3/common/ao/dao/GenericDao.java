/*
 * Declares the persistence operations shared by the plugin's Active Objects entities, all keyed by
 * a Long id: create, update, delete, find and count, either for one entity or for every row a
 * Query selects.
 */
package org.evritro.atlassian.amazons3.common.ao.dao;

import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public interface GenericDao<T extends RawEntity<Long>> {

    T create(DBParam... params);

    T create(Map<String, Object> map);

    T update(T entity);

    void update(Query query, EntityStreamCallback<T, Long> streamCallback);

    void delete(T entity);

    void delete(Query query);

    List<T> find(Query query);

    T findById(long id);

    int count(Query query);
}
