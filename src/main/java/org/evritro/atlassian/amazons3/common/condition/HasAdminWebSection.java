/*
 * Web condition that lets only one plugin show a section in the system.admin location when several
 * plugins define a section with the same key. init reads the section key and plugin key from the
 * module parameters. shouldDisplay compares this plugin's load date with the load dates of other
 * plugins' matching sections and hides this section if another plugin was loaded earlier.
 */
package org.evritro.atlassian.amazons3.common.condition;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections.MapUtils;

public class HasAdminWebSection implements Condition {

    private static final String SECTION_KEY_PARAM = "section";
    private static final String PLUGIN_KEY_PARAM = "pluginKey";

    private final PluginAccessor pluginAccessor;
    private final WebInterfaceManager webInterfaceManager;

    /**
     * Set by init and read by shouldDisplay; each is an empty string when its parameter is absent.
     */
    private String section;
    private String pluginKey;

    @Inject
    public HasAdminWebSection(PluginAccessor pluginAccessor, WebInterfaceManager webInterfaceManager) {
        this.pluginAccessor = pluginAccessor;
        this.webInterfaceManager = webInterfaceManager;
    }

    public void init(Map<String, String> params) throws PluginParseException {
        pluginKey = retrievePluginKey(params);
        section = retrieveSection(params);
    }

    public boolean shouldDisplay(Map<String, Object> params) {
        // Starts as shown, so any exception thrown below leaves the section visible.
        boolean shouldDisplay = true;
        try {
            Plugin thisPlugin;
            Date thisPluginLoadDate = null;
            // The load date is taken only when this plugin is enabled and has a module with the
            // section key. Otherwise it stays null, and if another plugin has a matching section,
            // the before call throws and the catch keeps the section shown.
            if ((thisPlugin = pluginAccessor.getEnabledPlugin(pluginKey)) != null) {
                if (thisPlugin.getModuleDescriptor(section) != null) {
                    thisPluginLoadDate = thisPlugin.getDateLoaded();
                }
            }
            List<WebSectionModuleDescriptor> webDescriptors = webInterfaceManager.getSections("system.admin");
            for (WebSectionModuleDescriptor descriptor : webDescriptors) {
                // Keys are compared ignoring case, and sections from this plugin itself are
                // skipped.
                if (!descriptor.getPluginKey().equalsIgnoreCase(pluginKey) && descriptor.getKey().equalsIgnoreCase(section)) {
                    Date otherPluginLoadDate = descriptor.getPlugin().getDateLoaded();
                    // With load times t1 for the other plugin and t2 for this one, t1 < t2 hides
                    // this section; equal times keep it shown because before is strict.
                    if (otherPluginLoadDate.before(thisPluginLoadDate)) {
                        //if other plugin is loaded (installed) before this then it is an eldest and has right to win
                        shouldDisplay = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            //show the tab in case of exception
        }
        return shouldDisplay;
    }

    private String retrievePluginKey(Map<String, String> params) {
        String pluginKey = "";
        if (MapUtils.isNotEmpty(params) && params.containsKey(PLUGIN_KEY_PARAM)) {
            pluginKey = params.get(PLUGIN_KEY_PARAM);
        }
        return pluginKey;
    }

    private String retrieveSection(Map<String, String> params) {
        String section = "";
        if (MapUtils.isNotEmpty(params) && params.containsKey(SECTION_KEY_PARAM)) {
            section = params.get(SECTION_KEY_PARAM);
        }
        return section;
    }
}
