/* Stand-in for the Jira Service Management API: the customer organization service. */
package com.atlassian.servicedesk.api.organization;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Optional;
import java.util.Set;

public interface OrganizationService {
    /** The organization with exactly this name, as seen by the given user. */
    Optional<CustomerOrganization> getOrganizationByName(ApplicationUser user, String name);

    /** Creates an organization; the user needs the right to manage organizations. */
    CustomerOrganization createOrganization(ApplicationUser user, String name);

    /** Adds the users to the organization; true if one of them was not a member yet. */
    boolean addUsersToOrganization(ApplicationUser user, CustomerOrganization organization, Set<ApplicationUser> users);
}
