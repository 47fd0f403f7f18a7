/*
 * Supplies the plugin key, a per-plugin data directory and the audit log download setting. The
 * constructor fixes the key and the directory path. The PostConstruct init then reads the bundled
 * properties file, creates the directory on disk and stores the audit setting. The getters only
 * return these values, so getAuditLogDownload gives null until init has run.
 */
package org.evritro.atlassian.amazons3.common.bl.impl;

import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.evritro.atlassian.amazons3.common.bl.ConfigurationService;
import org.evritro.atlassian.amazons3.common.bl.S3PropertiesManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@Singleton
public class ConfigurationServiceImpl implements ConfigurationService {

    private final Logger logger = LoggerFactory.getLogger(ConfigurationServiceImpl.class);

    private final S3PropertiesManager s3PropertiesManager;

    /**
     * Volatile so that values written during construction and init are seen by threads that call
     * the getters later.
     */
    private volatile String pluginKey;
    private volatile String pluginDataDirectory;
    private volatile String auditLogDownload;

    @Inject
    public ConfigurationServiceImpl(PluginLicenseManager pluginLicenseManager, S3PropertiesManager s3PropertiesManager) {
        this.s3PropertiesManager = s3PropertiesManager;

        this.pluginKey = pluginLicenseManager.getPluginKey();
        // The plugin key is appended as a child of the local home's absolute path, so a home H and
        // a key K give H/K in this file system's path form.
        this.pluginDataDirectory = Paths.get(s3PropertiesManager.getLocalHome().getAbsolutePath(), pluginKey).toString();
    }

    @PostConstruct
    public void init() {
        final Properties properties = properties();

        initPluginDataDirectory();
        auditLogDownload = properties.getProperty("audit.log.download");
    }

    private void initPluginDataDirectory() {
        File directory = new File(pluginDataDirectory);
        // Missing parent folders are created as well; an existing directory is left as it is.
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    private Properties properties() {
        final Properties properties = new Properties();
        final InputStream propertiesStream = this.getClass().getClassLoader().getResourceAsStream("amazon-s3-storage-connector-common.properties");
        try {
            properties.load(propertiesStream);
        } catch (IOException e) {
            // A read failure is rethrown unchecked, so init, and with it bean startup, fails
            // instead of continuing without settings.
            throw new RuntimeException(e);
        } finally {
            try {
                propertiesStream.close();
            } catch (IOException e) {
                logger.error("Properties stream was not properly closed: ", e);
            }
        }

        return properties;
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    @Override
    public String getPluginDataDirectory() {
        return pluginDataDirectory;
    }

    @Override
    public String getAuditLogDownload() {
        return auditLogDownload;
    }
}
