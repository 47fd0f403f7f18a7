/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;

public class PageContext {

    private final ContentEntityObject entity;

    public PageContext(ContentEntityObject entity) {
        this.entity = entity;
    }

    public ContentEntityObject getEntity() {
        return entity;
    }
}
