/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public class Page extends ContentEntityObject {

    private final Space space;

    public Page(long id, Space space) {
        super(id);
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }
}
