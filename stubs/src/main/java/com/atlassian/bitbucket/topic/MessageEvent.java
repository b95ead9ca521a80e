/* Stand-in for the Bitbucket API: a message delivered on a topic. */
package com.atlassian.bitbucket.topic;

import com.atlassian.bitbucket.cluster.ClusterNode;

public interface MessageEvent<T> {
    T getMessage();

    /** The node that published the message. */
    ClusterNode getSource();

    /** The name of the topic. */
    String getTopic();
}
