/* Stand-in for the host's part in starting the plugin: seeds the directory, registers the host services, starts the plugin's Spring context. */
package com.atlassian.confluence.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.GroupManager;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

public class Host implements AutoCloseable {

    private final HostEventPublisher events = new HostEventPublisher();
    private final HostDirectory directory = new HostDirectory(events);
    private final HostPlugins plugins = new HostPlugins();
    private final HostServices services = new HostServices();
    private final GenericXmlApplicationContext context = new GenericXmlApplicationContext();

    private Host(PluginLicenseManager pluginLicenseManager) {
        directory.addUser("admin", "key-admin", "confluence-administrators", "confluence-users");
        directory.addUser("user", "key-user", "confluence-users");
        directory.addUser("carol", "key-carol");
        directory.addSpace(100, "DS", "Demo Space", "admin", "user");
        directory.addPage(1000, "DS");

        // OsgiServices is static, so clearing it first means a second Host in the same JVM
        // replaces the first one's registrations.
        OsgiServices.clear();
        OsgiServices.register(ActiveObjects.class, new HostActiveObjects());
        OsgiServices.register(EventPublisher.class, events);
        OsgiServices.register(PluginLicenseManager.class, pluginLicenseManager);
        OsgiServices.register(PluginAccessor.class, plugins);
        OsgiServices.register(WebInterfaceManager.class, plugins);
        for (Class<?> type : new Class<?>[] {GroupManager.class, PageManager.class, PermissionManager.class, SpaceManager.class, UserAccessor.class}) {
            OsgiServices.register(type, directory);
        }
        for (Class<?> type : new Class<?>[] {BootstrapManager.class, ClusterManager.class, FormatSettingsManager.class, LocaleManager.class,
                TimeZoneManager.class, ApplicationProperties.class}) {
            OsgiServices.register(type, services);
        }
    }

    public static Host start() {
        return start(new HostLicenseManager());
    }

    /** Starts the plugin from its own start file, META-INF/spring, as the host does. */
    public static Host start(PluginLicenseManager pluginLicenseManager) {
        Host host = new Host(pluginLicenseManager);
        // Every Spring XML under META-INF/spring on the whole classpath is loaded, and refresh
        // then creates the beans. The constructor has already registered the services those beans
        // look up.
        host.context.load("classpath*:META-INF/spring/*.xml");
        host.context.refresh();
        return host;
    }

    public ApplicationContext context() {
        return context;
    }

    public HostDirectory directory() {
        return directory;
    }

    public HostEventPublisher events() {
        return events;
    }

    public HostPlugins plugins() {
        return plugins;
    }

    /** Makes the named user the current user of this thread; null signs out. */
    public Host as(String userName) {
        AuthenticatedUserThreadLocal.set(directory.userByName(userName));
        return this;
    }

    @Override
    public void close() {
        AuthenticatedUserThreadLocal.reset();
        context.close();
    }
}
