/*
 * Jersey request filter that rejects a request with S3InvalidLicenseException unless the plugin
 * has a license that reports itself valid. It serves as its own ResourceFilter and supplies no
 * response filter.
 */
package org.evritro.atlassian.amazons3.common.rest.filter;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

import javax.inject.Inject;

import org.evritro.atlassian.amazons3.common.exception.S3InvalidLicenseException;

public class S3LicenseRequestFilter implements ResourceFilter, ContainerRequestFilter {

    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public S3LicenseRequestFilter(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public ContainerRequestFilter getRequestFilter() {
        return this;
    }

    @Override
    public ContainerResponseFilter getResponseFilter() {
        // Null means no response filtering is applied to the resources this filter is attached to.
        return null;
    }

    @Override
    public ContainerRequest filter(ContainerRequest containerRequest) {
        if (!hasValidLicense()) {
            throw new S3InvalidLicenseException("Invalid License for Amazon S3 Storage Connector. Please, contact an administrator.");
        }
        return containerRequest;
    }

    private boolean hasValidLicense() {
        // When no license is defined, the check fails before get is reached. The license is
        // fetched twice: once to test that it is present and once to read its validity.
        return pluginLicenseManager.getLicense().isDefined() && ((PluginLicense) pluginLicenseManager.getLicense().get()).isValid();
    }
}
