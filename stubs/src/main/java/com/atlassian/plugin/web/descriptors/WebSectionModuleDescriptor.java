/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.plugin.web.descriptors;

/** The older name of the same descriptor. */
public interface WebSectionModuleDescriptor extends com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor {
}
