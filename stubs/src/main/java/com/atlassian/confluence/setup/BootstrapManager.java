/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.setup;

import java.io.File;

public interface BootstrapManager {

    File getLocalHome();

    File getSharedHome();
}
