/* Stand-in for the Bitbucket API: hands out cluster-wide topics. */
package com.atlassian.bitbucket.topic;

public interface TopicService {
    <T> Topic<T> getTopic(String name, TopicSettings<T> settings);
}
