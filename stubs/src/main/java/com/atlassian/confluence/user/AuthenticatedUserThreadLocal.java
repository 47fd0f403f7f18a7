/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.user;

/** The user of the request that the current thread serves. */
public class AuthenticatedUserThreadLocal {

    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }

    public static void reset() {
        USER.remove();
    }
}
