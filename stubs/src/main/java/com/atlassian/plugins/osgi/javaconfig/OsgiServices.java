/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.plugins.osgi.javaconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.SmartFactoryBean;

/**
 * The service registry that the host and the plugin share: the host registers its services, the
 * plugin imports them by type and exports its own.
 */
public class OsgiServices {

    private static final Map<Class<?>, List<Object>> SERVICES = new ConcurrentHashMap<>();

    public static <T> T importOsgiService(Class<T> type) {
        List<T> services = getServices(type);
        if (services.isEmpty()) {
            throw new IllegalStateException("No service registered for " + type.getName());
        }
        return services.get(0);
    }

    /** The exported service comes back as a factory of itself, registered when the context starts. */
    public static FactoryBean<Object> exportOsgiService(Object service, ExportOptions options) {
        return new SmartFactoryBean<Object>() {
            @Override
            public boolean isEagerInit() {
                return true;
            }

            @Override
            public Object getObject() {
                for (Class<?> type : options.getInterfaces()) {
                    register(type, service);
                }
                return service;
            }

            @Override
            public Class<?> getObjectType() {
                return service.getClass();
            }
        };
    }

    public static void register(Class<?> type, Object service) {
        SERVICES.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(0, service);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getServices(Class<T> type) {
        return new ArrayList<>((List<T>) SERVICES.getOrDefault(type, new ArrayList<>()));
    }

    public static void clear() {
        SERVICES.clear();
    }
}
