/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils {

    /** A fresh context for a macro's template. */
    public static Map<String, Object> defaultVelocityContext() {
        return new HashMap<>();
    }
}
