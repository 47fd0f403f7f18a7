/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.plugin.web;

import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;

import java.util.List;

public interface WebInterfaceManager {

    List<WebSectionModuleDescriptor> getSections(String location);
}
