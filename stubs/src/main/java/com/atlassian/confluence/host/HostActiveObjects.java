/* Stand-in for ActiveObjects: entity interfaces over an H2 database, a table each, with AO's column names. */
package com.atlassian.confluence.host;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class HostActiveObjects implements ActiveObjects {

    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final Connection connection;
    private final Set<Class<?>> migrated = ConcurrentHashMap.newKeySet();

    public HostActiveObjects() {
        try {
            connection = DriverManager.getConnection("jdbc:h2:mem:ao" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** getSecretKey gives SECRET_KEY, S3BucketPermission gives S3_BUCKET_PERMISSION. */
    static String name(String camel) {
        return camel.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
    }

    private static String column(Method getter) {
        String property = getter.getName().replaceFirst("^(get|is)", "");
        return name(property) + (RawEntity.class.isAssignableFrom(getter.getReturnType()) ? "_ID" : "");
    }

    /**
     * Table names here are the bare entity name in upper snake case, whereas ActiveObjects
     * prefixes each table with AO_ and a plugin-specific hash.
     */
    private static String table(Class<?> type) {
        return "\"" + name(type.getSimpleName()) + "\"";
    }

    private static List<Method> getters(Class<?> type) {
        List<Method> getters = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if (method.getParameterCount() == 0 && method.getName().matches("(get|is)[A-Z].*")) {
                getters.add(method);
            }
        }
        return getters;
    }

    /**
     * Tables are made here one type at a time, on the first call that names the entity type.
     * ActiveObjects migrates all of a plugin's declared entities together.
     */
    private synchronized void migrate(Class<?> type) {
        if (migrated.contains(type)) {
            return;
        }
        String columns = getters(type).stream().filter(getter -> !column(getter).equals("ID")).map(getter -> {
            Class<?> returned = getter.getReturnType();
            // No annotation is read here, so @NotNull, @Unique and @StringLength impose nothing.
            // Any type not listed, a Date included, gets VARCHAR(255), whereas ActiveObjects
            // enforces those constraints and stores dates as timestamps.
            String sqlType = returned == boolean.class || returned == Boolean.class ? "BOOLEAN"
                    : returned == long.class || returned == Long.class || RawEntity.class.isAssignableFrom(returned) ? "BIGINT"
                    : returned == int.class || returned == Integer.class ? "INT" : "VARCHAR(255)";
            return "\"" + column(getter) + "\" " + sqlType;
        }).collect(Collectors.joining(", "));
        execute("CREATE TABLE IF NOT EXISTS " + table(type) + " (\"ID\" BIGINT AUTO_INCREMENT PRIMARY KEY, " + columns + ")");
        migrated.add(type);
    }

    private synchronized int execute(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, toSql(params[i]));
        }
        return statement;
    }

    private static Object toSql(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof RawEntity) {
            return ((Handler) Proxy.getInvocationHandler(value)).id;
        }
        return value;
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DBParam param : params) {
            values.put(param.getField(), param.getValue());
        }
        return create(type, values);
    }

    @Override
    public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        migrate(type);
        List<String> fields = new ArrayList<>(params.keySet());
        String sql = fields.isEmpty() ? "INSERT INTO " + table(type) + " DEFAULT VALUES"
                : "INSERT INTO " + table(type) + " (" + fields.stream().map(field -> "\"" + field + "\"").collect(Collectors.joining(", "))
                + ") VALUES (" + fields.stream().map(field -> "?").collect(Collectors.joining(", ")) + ")";
        try (PreparedStatement statement = prepare(sql, fields.stream().map(params::get).toArray())) {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                return get(type, (K) Long.valueOf(keys.getLong(1)));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        T[] found = select(type, "\"ID\" = ?", new Object[] {key});
        return found.length == 0 ? null : found[0];
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        // Only the Query's where clause and parameters are used here. Its order, limit, offset and
        // selected fields are ignored and rows always come back by ascending ID, whereas
        // ActiveObjects applies them.
        return select(type, query.getWhereClause(), query.getWhereParams());
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> streamCallback) {
        // Every matching row is loaded before the first callback, and each callback gets a full,
        // writable entity. ActiveObjects reads rows one by one into read-only entities.
        for (T entity : find(type, query)) {
            streamCallback.onRowRead(entity);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> int count(Class<T> type, Query query) {
        return find(type, query).length;
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            Handler handler = (Handler) Proxy.getInvocationHandler(entity);
            migrate(handler.type);
            execute("DELETE FROM " + table(handler.type) + " WHERE \"ID\" = ?", handler.id);
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        migrate(type);
        return execute("DELETE FROM " + table(type) + " WHERE " + criteria, parameters);
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T[] select(Class<T> type, String where, Object[] params) {
        migrate(type);
        String sql = "SELECT * FROM " + table(type) + (where == null ? "" : " WHERE " + where) + " ORDER BY \"ID\"";
        List<T> entities = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                    values.put(rows.getMetaData().getColumnLabel(i), rows.getObject(i));
                }
                entities.add((T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Handler(type, values)));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return entities.toArray((T[]) Array.newInstance(type, entities.size()));
    }

    /** An entity: its row's values, the changed ones written by save(). */
    private class Handler implements InvocationHandler {

        private final Class<?> type;
        private final Long id;
        private final Map<String, Object> values;
        private final Map<String, Object> changed = new LinkedHashMap<>();

        Handler(Class<?> type, Map<String, Object> values) {
            this.type = type;
            this.values = values;
            this.id = ((Number) values.get("ID")).longValue();
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("save")) {
                if (!changed.isEmpty()) {
                    List<Object> params = new ArrayList<>(changed.values());
                    params.add(id);
                    execute("UPDATE " + table(type) + " SET " + changed.keySet().stream().map(column -> "\"" + column + "\" = ?")
                            .collect(Collectors.joining(", ")) + " WHERE \"ID\" = ?", params.toArray());
                    changed.clear();
                }
                return null;
            }
            if (name.equals("equals")) {
                return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && Proxy.getInvocationHandler(args[0]) instanceof Handler
                        && ((Handler) Proxy.getInvocationHandler(args[0])).type == type && ((Handler) Proxy.getInvocationHandler(args[0])).id.equals(id);
            }
            if (name.equals("hashCode")) {
                return id.hashCode();
            }
            if (name.equals("toString")) {
                return type.getSimpleName() + "#" + id;
            }
            if (name.startsWith("set")) {
                Method getter = getters(type).stream().filter(g -> g.getName().replaceFirst("^(get|is)", "").equals(name.substring(3)))
                        .findFirst().orElseThrow(() -> new UnsupportedOperationException(name));
                Object value = toSql(args[0]);
                values.put(column(getter), value);
                changed.put(column(getter), value);
                return null;
            }
            Object value = values.get(column(method));
            Class<?> returned = method.getReturnType();
            if (value == null) {
                return returned == boolean.class ? (Object) Boolean.FALSE : returned == long.class ? (Object) 0L : returned == int.class ? (Object) 0 : null;
            }
            if (returned.isEnum()) {
                return Enum.valueOf((Class<Enum>) returned, (String) value);
            }
            if (RawEntity.class.isAssignableFrom(returned)) {
                return get((Class) returned, ((Number) value).longValue());
            }
            if (returned == Long.class || returned == long.class) {
                return ((Number) value).longValue();
            }
            return value;
        }
    }
}
