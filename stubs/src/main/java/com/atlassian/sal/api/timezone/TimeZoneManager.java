/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.sal.api.timezone;

import java.util.TimeZone;

public interface TimeZoneManager {

    TimeZone getUserTimeZone();
}
