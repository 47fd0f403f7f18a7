/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {

    private final TimeZone timeZone;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;

    public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        this.timeZone = timeZone;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
    }

    public String formatDateTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(formatSettingsManager.getDateTimeFormat(), localeManager.getSiteDefaultLocale());
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
