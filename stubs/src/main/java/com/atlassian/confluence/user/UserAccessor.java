/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public interface UserAccessor {

    ConfluenceUser getUserByKey(UserKey userKey);
}
