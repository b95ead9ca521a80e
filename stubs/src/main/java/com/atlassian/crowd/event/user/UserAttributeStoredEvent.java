/* Stand-in for the Crowd event API: published after attributes of a user were stored. */
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.model.user.User;

import java.util.Set;

public class UserAttributeStoredEvent {
    private final User user;
    private final Set<String> attributeNames;

    public UserAttributeStoredEvent(User user, Set<String> attributeNames) {
        this.user = user;
        this.attributeNames = Set.copyOf(attributeNames);
    }

    public User getUser() {
        return user;
    }

    public Set<String> getAttributeNames() {
        return attributeNames;
    }
}
