/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.core;

public interface FormatSettingsManager {

    /** A SimpleDateFormat pattern. */
    String getDateTimeFormat();
}
