/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.plugin;

public interface ModuleDescriptor<T> {

    String getKey();

    String getPluginKey();

    Plugin getPlugin();
}
