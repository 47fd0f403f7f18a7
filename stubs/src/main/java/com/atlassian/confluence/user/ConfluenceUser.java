/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

public interface ConfluenceUser extends User {

    UserKey getKey();
}
