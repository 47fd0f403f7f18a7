/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.plugins.osgi.javaconfig;

import java.util.Arrays;
import java.util.List;

public class ExportOptions {

    private final List<Class<?>> interfaces;

    private ExportOptions(List<Class<?>> interfaces) {
        this.interfaces = interfaces;
    }

    public static ExportOptions as(Class<?>... interfaces) {
        return new ExportOptions(Arrays.asList(interfaces));
    }

    public ExportOptions withProperty(String key, Object value) {
        return this;
    }

    public List<Class<?>> getInterfaces() {
        return interfaces;
    }
}
