/* Stand-in for the host's license manager (UPM): it knows the plugin key and never has a license. */
package com.atlassian.confluence.host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class HostLicenseManager implements PluginLicenseManager {

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    @Override
    public String getPluginKey() {
        return HostPlugins.PLUGIN_KEY;
    }
}
