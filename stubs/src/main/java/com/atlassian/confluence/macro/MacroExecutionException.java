/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
}
