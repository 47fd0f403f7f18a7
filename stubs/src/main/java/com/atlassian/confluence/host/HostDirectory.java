/* Stand-in for the host's directory: users (whose key is not their name), groups, spaces, pages and who may view a space. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.event.events.group.GroupRemoveEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.event.events.user.UserRemoveEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Only VIEW on a page or a space is ever granted here: the user must be signed in and named in
 * that space's viewer list. Unlike Confluence, no permission comes from groups, anonymous access
 * or administrator rights, and a target that is neither a page nor a space fails the cast in
 * hasPermission.
 */
public class HostDirectory implements GroupManager, PageManager, PermissionManager, SpaceManager, UserAccessor {

    private final EventPublisher eventPublisher;
    private final Map<String, DirectoryUser> users = new ConcurrentHashMap<>();
    private final Map<String, DirectoryGroup> groups = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> memberships = new ConcurrentHashMap<>();
    private final Map<Long, Space> spaces = new ConcurrentHashMap<>();
    private final Map<Long, Page> pages = new ConcurrentHashMap<>();
    private final Map<Long, Set<String>> spaceViewers = new ConcurrentHashMap<>();

    public HostDirectory(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public ConfluenceUser addUser(String name, String key, String... groupNames) {
        DirectoryUser user = new DirectoryUser(name, new UserKey(key));
        users.put(name, user);
        memberships.put(name, ConcurrentHashMap.newKeySet());
        for (String groupName : groupNames) {
            groups.computeIfAbsent(groupName, DirectoryGroup::new);
            memberships.get(name).add(groupName);
        }
        return user;
    }

    public Space addSpace(long id, String key, String name, String... viewers) {
        Space space = new Space(id, key, name);
        spaces.put(id, space);
        spaceViewers.put(id, new HashSet<>(List.of(viewers)));
        return space;
    }

    public Page addPage(long id, String spaceKey) {
        Page page = new Page(id, getSpace(spaceKey));
        pages.put(id, page);
        return page;
    }

    public ConfluenceUser userByName(String name) {
        return name == null ? null : users.get(name);
    }

    public void removeUser(String name) {
        DirectoryUser user = users.remove(name);
        memberships.remove(name);
        eventPublisher.publish(new UserRemoveEvent(user));
    }

    public void removeGroup(String name) {
        Group group = groups.remove(name);
        memberships.values().forEach(userGroups -> userGroups.remove(name));
        eventPublisher.publish(new GroupRemoveEvent(group));
    }

    public void removeSpace(String key) {
        Space space = getSpace(key);
        spaces.remove(space.getId());
        pages.values().removeIf(page -> page.getSpace() == space);
        eventPublisher.publish(new SpaceRemoveEvent(space));
    }

    @Override
    public Group getGroup(String groupName) throws EntityException {
        return groups.get(groupName);
    }

    @Override
    public Iterable<Group> getGroups(User user) throws EntityException {
        return memberships.getOrDefault(user.getName(), Set.of()).stream().map(groups::get).collect(Collectors.toList());
    }

    @Override
    public Page getPage(long pageId) {
        return pages.get(pageId);
    }

    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        Space space = target instanceof Page ? ((Page) target).getSpace() : (Space) target;
        return permission == Permission.VIEW && user != null && spaceViewers.getOrDefault(space.getId(), Set.of()).contains(user.getName());
    }

    @Override
    public Space getSpace(String spaceKey) {
        return spaces.values().stream().filter(space -> space.getKey().equals(spaceKey)).findFirst().orElse(null);
    }

    @Override
    public Space getSpace(long id) {
        return spaces.get(id);
    }

    @Override
    public ConfluenceUser getUserByKey(UserKey userKey) {
        return users.values().stream().filter(user -> user.getKey().equals(userKey)).findFirst().orElse(null);
    }

    private static class DirectoryUser implements ConfluenceUser {

        private final String name;
        private final UserKey key;

        DirectoryUser(String name, UserKey key) {
            this.name = name;
            this.key = key;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UserKey getKey() {
            return key;
        }
    }

    private static class DirectoryGroup implements Group {

        private final String name;

        DirectoryGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
