/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.xwork;

public enum HttpMethod {
    GET, POST
}
