/* Stand-in for the Crowd event API: published after a user (or group) was removed from a group. */
package com.atlassian.crowd.event.group;

import com.atlassian.crowd.model.membership.MembershipType;

public class GroupMembershipDeletedEvent {
    private final String entityName;
    private final String groupName;
    private final MembershipType membershipType;

    public GroupMembershipDeletedEvent(String entityName, String groupName, MembershipType membershipType) {
        this.entityName = entityName;
        this.groupName = groupName;
        this.membershipType = membershipType;
    }

    /** The name of the removed user (or child group). */
    public String getEntityName() {
        return entityName;
    }

    public String getGroupName() {
        return groupName;
    }

    public MembershipType getMembershipType() {
        return membershipType;
    }
}
