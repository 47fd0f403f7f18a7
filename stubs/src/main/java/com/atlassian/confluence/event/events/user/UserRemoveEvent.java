/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.event.events.user;

import com.atlassian.user.User;

public class UserRemoveEvent {

    private final User user;

    public UserRemoveEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
