/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.plugin;

import java.util.Date;

public interface Plugin {

    Date getDateLoaded();

    ModuleDescriptor<?> getModuleDescriptor(String key);
}
