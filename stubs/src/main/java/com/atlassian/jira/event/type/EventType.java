/* Stand-in for the Jira host API: Jira's issue event types. */
package com.atlassian.jira.event.type;

public final class EventType {
    public static final Long ISSUE_CREATED_ID = 1L;

    private EventType() {
    }
}
