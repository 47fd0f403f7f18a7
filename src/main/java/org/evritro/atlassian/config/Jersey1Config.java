/*
 * Wires license checking into a Jersey 1 REST stack. It builds an S3LicenseRequestFilter from the
 * imported license manager, wraps it in a filter factory, and exports that factory as an OSGi
 * service. Spring processes this class only when Jersey1Condition finds Jersey 1 on the class
 * path.
 */
package org.evritro.atlassian.config;

import com.atlassian.plugins.osgi.javaconfig.ExportOptions;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.sun.jersey.spi.container.ResourceFilterFactory;

import org.evritro.atlassian.amazons3.common.rest.filter.S3LicenseRequestFilter;
import org.evritro.atlassian.amazons3.common.rest.filter.S3LicenseRequestFilterFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Conditional(Jersey1Condition.class)
@Import({
        CommonJavaConfig.class
})
public class Jersey1Config {

    @Bean
    public S3LicenseRequestFilter s3LicenseRequestFilter(PluginLicenseManager pluginLicenseManager) {
        return new S3LicenseRequestFilter(pluginLicenseManager);
    }

    @Bean
    public FactoryBean s3LicenseFilterFactory(S3LicenseRequestFilter s3LicenseRequestFilter) {
        S3LicenseRequestFilterFactory s3LicenseRequestFilterFactory = new S3LicenseRequestFilterFactory(s3LicenseRequestFilter);

        // The factory is published under its own class and the ResourceFilterFactory interface,
        // tagged with a plugin property whose value is the REST plugin key.
        ExportOptions exportOptions = ExportOptions.as(S3LicenseRequestFilterFactory.class, ResourceFilterFactory.class)
                .withProperty("plugin", "com.atlassian.plugins.rest");

        // exportOsgiService returns a FactoryBean, so the bean method is declared with that type
        // rather than the factory's own type.
        return OsgiServices.exportOsgiService(s3LicenseRequestFilterFactory, exportOptions);
    }
}
