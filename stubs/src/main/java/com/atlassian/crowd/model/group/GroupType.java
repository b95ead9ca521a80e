/* Stand-in for the Crowd model API: the kind of a group. */
package com.atlassian.crowd.model.group;

public enum GroupType {
    GROUP, LEGACY_ROLE
}
