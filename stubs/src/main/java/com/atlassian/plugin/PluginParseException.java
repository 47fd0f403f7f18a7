/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
}
