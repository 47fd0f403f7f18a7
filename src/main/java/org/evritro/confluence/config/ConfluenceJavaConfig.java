/*
 * Spring Java configuration for the Confluence plugin. It scans three packages for components,
 * imports the shared common and Jersey configurations, and exposes host services as Spring beans.
 * With default filters off, the scan registers only classes annotated with Named, so a class
 * carrying just another stereotype annotation is not picked up. Each bean method imports one host
 * OSGi service by its interface, which makes that service injectable into the scanned components.
 */
package org.evritro.confluence.config;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.user.GroupManager;

import javax.inject.Named;

import org.evritro.atlassian.config.CommonJavaConfig;
import org.evritro.atlassian.config.Jersey1Config;
import org.evritro.atlassian.config.Jersey2Config;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan(value = { "org.evritro.atlassian.amazons3.common", "org.evritro.atlassian.amazons3.condition", "org.evritro.confluence.amazons3" }, includeFilters = {
        @ComponentScan.Filter(type = FilterType.ANNOTATION, value = { Named.class }) }, useDefaultFilters = false)
@Import({ CommonJavaConfig.class, Jersey1Config.class, Jersey2Config.class })
public class ConfluenceJavaConfig
{
    @Bean
    public BootstrapManager bootstrapManager ()
    {
        // Every bean method follows this pattern: one host service, looked up by its interface
        // class through OsgiServices.importOsgiService.
        return OsgiServices.importOsgiService (BootstrapManager.class);
    }

    @Bean
    public ClusterManager clusterManager ()
    {
        return OsgiServices.importOsgiService (ClusterManager.class);
    }

    @Bean
    public GroupManager groupManager ()
    {
        return OsgiServices.importOsgiService (GroupManager.class);
    }

    @Bean
    public FormatSettingsManager formatSettingsManager ()
    {
        return OsgiServices.importOsgiService (FormatSettingsManager.class);
    }

    @Bean
    public LocaleManager localeManager ()
    {
        return OsgiServices.importOsgiService (LocaleManager.class);
    }

    @Bean
    public PageManager pageManager ()
    {
        return OsgiServices.importOsgiService (PageManager.class);
    }

    @Bean
    public PermissionManager permissionManager ()
    {
        return OsgiServices.importOsgiService (PermissionManager.class);
    }

    @Bean
    public TimeZoneManager timeZoneManager ()
    {
        // As with the other methods, Spring names the bean after the method, here timeZoneManager,
        // which matters when an injection point selects a bean by name.
        return  OsgiServices.importOsgiService (TimeZoneManager.class);
    }
}
