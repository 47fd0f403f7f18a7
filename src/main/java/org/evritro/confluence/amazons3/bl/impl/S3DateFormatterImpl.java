/*
 * Formats dates for display in the current user's time zone, using Confluence's date format
 * settings and locale.
 */
package org.evritro.confluence.amazons3.bl.impl;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.evritro.atlassian.amazons3.common.bl.S3DateFormatter;

/**
 * Implementation of S3DateFormatter interface.
 */
@Named
@Singleton
public class S3DateFormatterImpl implements S3DateFormatter {

    private final FormatSettingsManager formatSettingsManager;

    private final LocaleManager localeManager;

    private final TimeZoneManager timeZoneManager;

    @Inject
    public S3DateFormatterImpl(
            FormatSettingsManager formatSettingsManager,
            LocaleManager localeManager,
            TimeZoneManager timeZoneManager) {
        this.timeZoneManager = timeZoneManager;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
    }

    @Override
    public String formatDateTime(Date date) {
        // A new DateFormatter is built on each call, so the time zone is read for whoever is the
        // current user at that moment rather than fixed once. The format pattern and locale come
        // from the format settings and locale managers.
        final DateFormatter dateFormatter =
                new DateFormatter(timeZoneManager.getUserTimeZone(), formatSettingsManager, localeManager);
        return dateFormatter.formatDateTime(date);
    }
}
