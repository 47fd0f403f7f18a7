/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.plugins.osgi.javaconfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportOptions {

    private final List<Class<?>> interfaces;
    private final Map<String, Object> properties = new HashMap<>();

    private ExportOptions(List<Class<?>> interfaces) {
        this.interfaces = interfaces;
    }

    public static ExportOptions as(Class<?>... interfaces) {
        return new ExportOptions(Arrays.asList(interfaces));
    }

    public ExportOptions withProperty(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public List<Class<?>> getInterfaces() {
        return interfaces;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
