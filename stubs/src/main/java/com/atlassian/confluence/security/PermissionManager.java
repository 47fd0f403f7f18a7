/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {

    boolean hasPermission(User user, Permission permission, Object target);
}
