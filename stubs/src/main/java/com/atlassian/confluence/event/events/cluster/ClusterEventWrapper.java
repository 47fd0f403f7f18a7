/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.event.events.cluster;

/** A cluster event as it arrives from another node. */
public class ClusterEventWrapper {

    private final ClusterEvent event;

    public ClusterEventWrapper(ClusterEvent event) {
        this.event = event;
    }

    public ClusterEvent getEvent() {
        return event;
    }
}
