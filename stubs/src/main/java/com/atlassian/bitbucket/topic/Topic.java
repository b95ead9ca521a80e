/* Stand-in for the Bitbucket API: a cluster-wide topic messages are published on. */
package com.atlassian.bitbucket.topic;

public interface Topic<T> {
    void publish(T message);

    /** Subscribes the listener; returns the subscription id. */
    String subscribe(TopicListener<T> listener);

    /** Ends the subscription with this id; false if there was none. */
    boolean unsubscribe(String subscriptionId);
}
