/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.event.events.group;

import com.atlassian.user.Group;

public class GroupRemoveEvent {

    private final Group group;

    public GroupRemoveEvent(Group group) {
        this.group = group;
    }

    public Group getGroup() {
        return group;
    }
}
