/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.plugin.web.api.descriptors;

import com.atlassian.plugin.ModuleDescriptor;

public interface WebSectionModuleDescriptor extends ModuleDescriptor<Void> {

    String getLocation();
}
