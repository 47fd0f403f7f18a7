/*
 * A URL-reading web-resource condition that shows its resources only when the plugin license
 * manager reports a license and that license is valid. Nothing is read in init and nothing is
 * added to the URL, so the result depends only on the current license state.
 */
package org.evritro.atlassian.amazons3.condition;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;

import java.util.Map;

import javax.inject.Inject;

public class HasValidLicenseCondition implements UrlReadingCondition {

    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public HasValidLicenseCondition(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {}

    @Override
    public boolean shouldDisplay(QueryParams params) {
        // getLicense yields an option, and getOrElse(null) turns an absent license into null, so
        // one check covers both a missing and an invalid license.
        PluginLicense pluginLicense = this.pluginLicenseManager.getLicense().getOrElse((PluginLicense) null);
        return (pluginLicense != null && pluginLicense.isValid());
    }

    @Override
    public void addToUrl(UrlBuilder urlBuilder) {}
}
