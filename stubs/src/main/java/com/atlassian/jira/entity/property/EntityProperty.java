/* Stand-in for the Jira host API: a JSON property stored on a Jira entity. */
package com.atlassian.jira.entity.property;

public interface EntityProperty {
    /** The value as JSON text. */
    String getValue();
}
