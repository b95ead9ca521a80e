/* Stand-in for the Confluence host API: an event received from another cluster node (the stand-in host is one node, so it never receives one). */
package com.atlassian.confluence.event.events.cluster;


import java.util.EventObject;

public class ClusterEventWrapper extends EventObject {
    private final Object event;

    public ClusterEventWrapper(Object source, Object event) {
        super(source);
        this.event = event;
    }

    public Object getEvent() {
        return event;
    }
}
