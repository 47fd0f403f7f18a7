/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.user;

public interface GroupManager {

    Group getGroup(String groupName) throws EntityException;

    Iterable<Group> getGroups(User user) throws EntityException;
}
