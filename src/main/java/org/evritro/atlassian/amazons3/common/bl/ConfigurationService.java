/*
 * Read access to the plugin key, data directory and audit-log download setting.
 */
package org.evritro.atlassian.amazons3.common.bl;

public interface ConfigurationService {

    String getPluginKey();

    String getPluginDataDirectory();

    String getAuditLogDownload();
}
