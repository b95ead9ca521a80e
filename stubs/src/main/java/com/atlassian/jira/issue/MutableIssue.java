/* Stand-in for the Jira host API: a Jira issue that can be changed. */
package com.atlassian.jira.issue;

public interface MutableIssue extends Issue {
}
