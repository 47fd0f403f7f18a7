/*
 * Decides for each resource method, when the JAX-RS runtime configures it, whether the license
 * check applies. For resources in the allowed package, it registers an S3LicenseFilter when either
 * the resource class or the method carries S3License. Every filter it creates gets the one
 * injected license manager.
 */
package org.evritro.atlassian.amazons3.common.rest2.filter;

import com.atlassian.upm.api.license.PluginLicenseManager;

import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

import org.evritro.atlassian.amazons3.common.rest.filter.S3License;
import org.springframework.core.annotation.AnnotationUtils;

@Provider
public class S3LicenseFeature extends AbstractFeature {

    private final PluginLicenseManager pluginLicenseManager;

    public S3LicenseFeature(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        if (isAllowedPackage(resourceInfo)) {
            S3License resourceAnnotation = resourceInfo.getResourceClass().getAnnotation(S3License.class);
            // The class is checked with plain getAnnotation, while the method uses Spring's
            // findAnnotation, which also searches meta-annotations and overridden methods in
            // supertypes.
            S3License methodAnnotation = AnnotationUtils.findAnnotation(resourceInfo.getResourceMethod(), S3License.class);
            if (methodAnnotation != null || resourceAnnotation != null) {
                context.register(new S3LicenseFilter(pluginLicenseManager));
            }
        }
    }

}
