/* Stand-in for the Crowd event API: published after users (or groups) were added to a group. */
package com.atlassian.crowd.event.group;

import com.atlassian.crowd.model.membership.MembershipType;

import java.util.Collection;
import java.util.List;

public class GroupMembershipsCreatedEvent {
    private final Collection<String> entityNames;
    private final String groupName;
    private final MembershipType membershipType;

    public GroupMembershipsCreatedEvent(Collection<String> entityNames, String groupName, MembershipType membershipType) {
        this.entityNames = List.copyOf(entityNames);
        this.groupName = groupName;
        this.membershipType = membershipType;
    }

    /** The names of the added users (or child groups). */
    public Collection<String> getEntityNames() {
        return entityNames;
    }

    public String getGroupName() {
        return groupName;
    }

    public MembershipType getMembershipType() {
        return membershipType;
    }
}
