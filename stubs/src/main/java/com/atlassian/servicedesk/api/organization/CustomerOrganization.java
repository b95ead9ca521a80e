/* Stand-in for the Jira Service Management API: a customer organization. */
package com.atlassian.servicedesk.api.organization;

public interface CustomerOrganization {
    int getId();

    String getName();
}
