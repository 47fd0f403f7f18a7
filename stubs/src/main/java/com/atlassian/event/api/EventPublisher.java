/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.event.api;

public interface EventPublisher {

    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
