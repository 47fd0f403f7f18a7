/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.event.events.user;

import com.atlassian.confluence.user.ConfluenceUser;

public class UserRemoveEvent {

    private final ConfluenceUser user;

    public UserRemoveEvent(ConfluenceUser user) {
        this.user = user;
    }

    public ConfluenceUser getUser() {
        return user;
    }
}
