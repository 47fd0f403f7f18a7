/*
 * A web-fragment condition that hides an admin section when another plugin has already registered
 * a section with the same key. init reads the pluginKey and section parameters once, and every
 * later shouldDisplay call relies on them. shouldDisplay takes this plugin's load time for that
 * section and compares it with the load time of each other plugin's matching section under
 * system.admin. The section is shown unless some other plugin's copy was loaded strictly earlier,
 * so the earliest-loaded plugin keeps the shared section.
 */
package org.evritro.atlassian.amazons3.condition;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections.MapUtils;

public class HasAdminWebSection implements Condition {

    private final PluginAccessor pluginAccessor;
    private final WebInterfaceManager webInterfaceManager;

    private String section;
    private String pluginKey;

    private static final String SECTION_KEY_PARAM = "section";
    private static final String PLUGIN_KEY_PARAM = "pluginKey";

    @Inject
    public HasAdminWebSection(PluginAccessor pluginAccessor, WebInterfaceManager webInterfaceManager) {
        this.pluginAccessor = pluginAccessor;
        this.webInterfaceManager = webInterfaceManager;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        this.pluginKey = retrievePluginKey(params);
        this.section = retrieveSection(params);
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> params) {
        boolean result = true;
        try {
            Date thisPluginLoadDate = null;
            // getEnabledPlugin gives null for a disabled or unknown key, and the load date is
            // taken only when this plugin declares the section module, so otherwise it stays null.
            Plugin thisPlugin = this.pluginAccessor.getEnabledPlugin(pluginKey);
            if (thisPlugin != null && thisPlugin.getModuleDescriptor(section) != null)
                thisPluginLoadDate = thisPlugin.getDateLoaded();

            List<? extends WebSectionModuleDescriptor> webDescriptors = this.webInterfaceManager.getSections("system.admin");
            for (WebSectionModuleDescriptor descriptor : webDescriptors) {
                // Keys are compared ignoring case, and this plugin's own copy is skipped so it
                // cannot hide itself. Example: another plugin loaded at time 100 and this one at
                // 105 both declare the section, so before() is true and false is returned.
                if (!descriptor.getPluginKey().equalsIgnoreCase(this.pluginKey) && descriptor.getKey().equalsIgnoreCase(this.section)) {
                    Date otherPluginLoadDate = descriptor.getPlugin().getDateLoaded();
                    if (otherPluginLoadDate.before(thisPluginLoadDate)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {}

        return result;
    }

    // private methods

    private String retrievePluginKey(Map<String, String> params) {
        // An absent parameter or an empty map yields the empty string rather than null.
        String pluginKey = "";
        if (MapUtils.isNotEmpty(params) && params.containsKey(PLUGIN_KEY_PARAM))
            pluginKey = params.get(PLUGIN_KEY_PARAM);
        return pluginKey;
    }

    private String retrieveSection(Map<String, String> params) {
        String section = "";
        if (MapUtils.isNotEmpty(params) && params.containsKey(SECTION_KEY_PARAM))
            section = params.get(SECTION_KEY_PARAM);
        return section;
    }
}
