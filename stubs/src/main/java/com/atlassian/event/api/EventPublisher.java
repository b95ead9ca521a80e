/* Stand-in for the host's event system: delivers published events to the @EventListener methods of registered listeners. */
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
