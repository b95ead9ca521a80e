/* Stand-in for the Jira host API: Jira's factory of named property sets. */
package com.atlassian.jira.propertyset;

import com.opensymphony.module.propertyset.PropertySet;

public interface JiraPropertySetFactory {
    /** The property set stored under this entity name; every read and write goes to the store. */
    PropertySet buildNoncachingPropertySet(String entityName);
}
