/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.spaces;

public interface SpaceManager {

    Space getSpace(String spaceKey);

    Space getSpace(long id);
}
