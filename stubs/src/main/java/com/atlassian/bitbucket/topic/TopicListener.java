/* Stand-in for the Bitbucket API: receives the messages of a topic. */
package com.atlassian.bitbucket.topic;

public interface TopicListener<T> {
    void onMessage(MessageEvent<T> messageEvent);
}
