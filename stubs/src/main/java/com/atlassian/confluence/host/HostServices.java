/* Stand-in for the host's small services: its home folders, cluster state, date format, locale and time zone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.TimeZone;

public class HostServices implements BootstrapManager, ClusterManager, FormatSettingsManager, LocaleManager, TimeZoneManager, ApplicationProperties {

    private final File localHome;

    /** The local home is the folder named by the setting host.home, else a new temporary one. */
    public HostServices() {
        try {
            String home = System.getProperty("host.home");
            localHome = home != null ? Files.createDirectories(new File(home).toPath()).toFile() : Files.createTempDirectory("host-home").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public File getLocalHome() {
        return localHome;
    }

    @Override
    public File getSharedHome() {
        return new File(localHome, "shared-home");
    }

    @Override
    public boolean isClustered() {
        return false;
    }

    @Override
    public String getDateTimeFormat() {
        return "MMM dd, yyyy HH:mm";
    }

    @Override
    public Locale getSiteDefaultLocale() {
        return Locale.ENGLISH;
    }

    @Override
    public TimeZone getUserTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }
}
