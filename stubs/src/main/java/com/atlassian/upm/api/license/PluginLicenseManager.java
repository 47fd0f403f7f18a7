/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {

    Option<PluginLicense> getLicense();

    String getPluginKey();
}
