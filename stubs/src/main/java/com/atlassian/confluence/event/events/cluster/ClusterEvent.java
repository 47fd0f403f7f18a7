/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.event.events.cluster;

public interface ClusterEvent {
}
