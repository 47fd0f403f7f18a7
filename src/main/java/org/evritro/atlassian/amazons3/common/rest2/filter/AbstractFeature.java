/*
 * Base for JAX-RS dynamic features that limits them to resource classes whose package name starts
 * with the plugin's own prefix.
 */
package org.evritro.atlassian.amazons3.common.rest2.filter;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;

public abstract class AbstractFeature implements DynamicFeature {

    protected boolean isAllowedPackage(ResourceInfo resourceInfo) {
        return resourceInfo.getResourceClass().getPackage().getName().startsWith("org.evritro.atlassian.amazons3");
    }

}
