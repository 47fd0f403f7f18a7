/*
 * Request filter that stops a request before the resource method runs, by throwing
 * S3InvalidLicenseException, unless the plugin's license is both present and valid. Otherwise it
 * returns without touching the request.
 */
package org.evritro.atlassian.amazons3.common.rest2.filter;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

import org.evritro.atlassian.amazons3.common.exception.S3InvalidLicenseException;

/**
 * 2000 equals the standard Priorities.AUTHORIZATION value; request filters with lower numbers run
 * first.
 */
@Priority(2000)
public class S3LicenseFilter implements ContainerRequestFilter {

    private final PluginLicenseManager pluginLicenseManager;

    public S3LicenseFilter(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public void filter(final ContainerRequestContext containerRequestContext) throws IOException {
        if (!hasValidLicense()) {
            throw new S3InvalidLicenseException("Invalid License for Amazon S3 Storage Connector. Please, contact an administrator.");
        }
    }

    private boolean hasValidLicense() {
        // The short-circuiting && makes sure get() is reached only when the license option is
        // defined.
        return ((pluginLicenseManager.getLicense().isDefined()) && (pluginLicenseManager.getLicense().get().isValid())) ? true : false;
    }

}
