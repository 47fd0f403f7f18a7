/* Stand-in for the host's plugin system: the plugins loaded (this one from its atlassian-plugin.xml) and their web sections. */
package com.atlassian.confluence.host;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HostPlugins implements PluginAccessor, WebInterfaceManager {

    public static final String PLUGIN_KEY = "org.evritro.confluence.amazon-s3-storage-connector";

    private final Document descriptor;
    private final List<LoadedPlugin> plugins = new CopyOnWriteArrayList<>();

    public HostPlugins() {
        try (InputStream xml = HostPlugins.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        } catch (Exception e) {
            throw new IllegalStateException("atlassian-plugin.xml can not be read", e);
        }
        LoadedPlugin plugin = addPlugin(descriptor.getDocumentElement().getAttribute("key"), new Date());
        NodeList sections = descriptor.getElementsByTagName("web-section");
        for (int i = 0; i < sections.getLength(); i++) {
            Element section = (Element) sections.item(i);
            plugin.addSection(section.getAttribute("key"), section.getAttribute("location"));
        }
    }

    /** The plugin's atlassian-plugin.xml. */
    public Document descriptor() {
        return descriptor;
    }

    /** Loads another plugin, with web sections added through the result. */
    public LoadedPlugin addPlugin(String key, Date dateLoaded) {
        LoadedPlugin plugin = new LoadedPlugin(key, dateLoaded);
        plugins.add(plugin);
        return plugin;
    }

    @Override
    public Plugin getEnabledPlugin(String pluginKey) {
        // Every added plugin counts as enabled, since nothing here can disable one.
        return plugins.stream().filter(plugin -> plugin.key.equals(pluginKey)).findFirst().orElse(null);
    }

    @Override
    public List<WebSectionModuleDescriptor> getSections(String location) {
        // Sections come in no set order, because each plugin keeps them in a hash map; the host's
        // manager sorts them by weight.
        return plugins.stream().flatMap(plugin -> plugin.modules.values().stream())
                .filter(section -> section.getLocation().equals(location)).collect(Collectors.toList());
    }

    public static class LoadedPlugin implements Plugin {

        private final String key;
        private final Date dateLoaded;
        private final Map<String, Section> modules = new ConcurrentHashMap<>();

        LoadedPlugin(String key, Date dateLoaded) {
            this.key = key;
            this.dateLoaded = dateLoaded;
        }

        public LoadedPlugin addSection(String sectionKey, String location) {
            modules.put(sectionKey, new Section(this, sectionKey, location));
            return this;
        }

        @Override
        public Date getDateLoaded() {
            return dateLoaded;
        }

        @Override
        public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) {
            // Only web sections are registered, so any other module key, such as a macro or a web
            // item, gives null here, unlike the host.
            return modules.get(moduleKey);
        }
    }

    private static class Section implements WebSectionModuleDescriptor {

        private final LoadedPlugin plugin;
        private final String key;
        private final String location;

        Section(LoadedPlugin plugin, String key, String location) {
            this.plugin = plugin;
            this.key = key;
            this.location = location;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getPluginKey() {
            return plugin.key;
        }

        @Override
        public Plugin getPlugin() {
            return plugin;
        }

        @Override
        public String getLocation() {
            return location;
        }
    }
}
