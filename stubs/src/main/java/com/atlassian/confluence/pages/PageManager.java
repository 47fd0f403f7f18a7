/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.pages;

public interface PageManager {

    Page getPage(long pageId);
}
