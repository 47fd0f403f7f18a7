/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.cluster;

public interface ClusterManager {

    boolean isClustered();
}
