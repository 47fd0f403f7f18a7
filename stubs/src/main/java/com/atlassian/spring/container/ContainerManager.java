/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's components by name. */
public class ContainerManager {

    private static final ContainerManager INSTANCE = new ContainerManager();

    private final Map<String, Object> components = new ConcurrentHashMap<>();

    public static ContainerManager getInstance() {
        return INSTANCE;
    }

    public Object getComponent(String key) {
        return components.get(key);
    }

    public void register(String key, Object component) {
        components.put(key, component);
    }
}
