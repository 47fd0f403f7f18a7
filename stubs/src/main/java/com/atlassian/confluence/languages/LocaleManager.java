/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.languages;

import java.util.Locale;

public interface LocaleManager {

    Locale getSiteDefaultLocale();
}
