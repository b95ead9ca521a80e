/* Stand-in for the Jira host API: a receiver of Jira cluster messages. */
package com.atlassian.jira.cluster;

public interface ClusterMessageConsumer {
    void receive(String channel, String message, String senderId);
}
