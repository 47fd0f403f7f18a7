/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {

    boolean isValid();
}
