/* Stand-in for the Jira host API: the messaging between Jira cluster nodes. */
package com.atlassian.jira.cluster;

public interface ClusterMessagingService {
    void registerListener(String channel, ClusterMessageConsumer consumer);

    void unregisterListener(ClusterMessageConsumer consumer);

    /** Sends the message to the listeners of the channel on every OTHER node. */
    void sendRemote(String channel, String message);
}
