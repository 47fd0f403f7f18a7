/*
 * Spring Java configuration that imports host services from the OSGi registry as beans, so the
 * plugin's conditions, actions and REST filters can be injected with them. It also imports
 * PluginAccessorBean for the plugin accessor that HasAdminWebSection takes in its constructor.
 * Both Jersey configurations import this class, so these beans exist whichever of them is
 * processed.
 */
package org.evritro.atlassian.config;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.plugins.osgi.javaconfig.configs.beans.PluginAccessorBean;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        PluginAccessorBean.class,
})
public class CommonJavaConfig {

    @Bean
    public ActiveObjects activeObjects() {
        return OsgiServices.importOsgiService(ActiveObjects.class);
    }

    @Bean
    public ApplicationProperties applicationProperties() {
        return OsgiServices.importOsgiService(ApplicationProperties.class);
    }

    @Bean
    public EventPublisher eventPublisher() {
        return OsgiServices.importOsgiService(EventPublisher.class);
    }

    @Bean
    public PluginLicenseManager pluginLicenseManager() {
        // The license condition and the REST license filter and feature built in the Jersey
        // configurations all consume this bean.
        return OsgiServices.importOsgiService(PluginLicenseManager.class);
    }

    @Bean
    public WebInterfaceManager webInterfaceManager() {
        return OsgiServices.importOsgiService(WebInterfaceManager.class);
    }
}
