/*
 * The Jersey 2 counterpart of Jersey1Config: when Jersey2Condition matches, it imports the common
 * OSGi beans and registers an S3LicenseFeature built from the plugin license manager. Unlike the
 * Jersey 1 filter factory, nothing is exported to OSGi here.
 */
package org.evritro.atlassian.config;

import com.atlassian.upm.api.license.PluginLicenseManager;

import org.evritro.atlassian.amazons3.common.rest2.filter.S3LicenseFeature;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Conditional(Jersey2Condition.class)
@Import({
        CommonJavaConfig.class
})
public class Jersey2Config {

    @Bean
    public S3LicenseFeature allowedFeatureFeature(PluginLicenseManager pluginLicenseManager) {
        return new S3LicenseFeature(pluginLicenseManager);
    }
}
