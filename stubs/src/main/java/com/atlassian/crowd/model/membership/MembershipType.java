/* Stand-in for the Crowd model API: whether a membership holds a user or a group. */
package com.atlassian.crowd.model.membership;

public enum MembershipType {
    GROUP_USER, GROUP_GROUP
}
