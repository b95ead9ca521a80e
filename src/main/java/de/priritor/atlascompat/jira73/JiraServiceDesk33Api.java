/*
 * Looks up customer organizations and adds users to them through Service Desk's
 * OrganizationService and Jira's UserManager, both fetched once in the constructor. Every call
 * first resolves the acting admin, and for assignment the target user, from user keys through
 * getUser, which fails before the organization service is touched. Runtime failures of the
 * organization service are rethrown as AtlasCompatApiException with the original as cause.
 */
package de.priritor.atlascompat.jira73;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;

import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.api.exception.AtlasCompatComponentException;

import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jira Service Management API for Service Desk 3.3 up to 3.x: customer organizations through the
 * Service Desk organization service.
 */
public class JiraServiceDesk33Api implements JiraServiceDeskApi {

    private static final Logger logger = LoggerFactory.getLogger(JiraServiceDesk33Api.class);

    private final OrganizationService organizationService;
    private final UserManager userManager;

    /**
     * @throws AtlasCompatComponentException If the organization service or Jira's user manager is not
     *                                       available, e.g. while Service Desk is starting.
     */
    public JiraServiceDesk33Api() throws AtlasCompatComponentException {
        this.organizationService = ComponentAccessor.getComponent(OrganizationService.class);
        this.userManager = ComponentAccessor.getComponent(UserManager.class);
        if (organizationService == null || userManager == null) {
            throw new AtlasCompatComponentException("Service Desk OrganizationService or Jira UserManager is not available");
        }
    }

    @Override
    public boolean isOrganizationPresent(String organizationName, String adminUserKey) throws AtlasCompatApiException {
        // getUser runs outside the try, so an unknown admin key yields its own "No user with key"
        // message, not the generic lookup failure.
        final ApplicationUser admin = getUser(adminUserKey);
        try {
            // The lookup runs as the admin; only whether an organization came back is reported,
            // the organization itself is discarded.
            return organizationService.getOrganizationByName(admin, organizationName).isPresent();
        } catch (RuntimeException e) {
            throw new AtlasCompatApiException("Could not look up organization " + organizationName, e);
        }
    }

    @Override
    public boolean assignUserToOrganization(String userKey, String adminUserKey, String organizationName, boolean create) throws AtlasCompatApiException {
        // Both users are resolved before any change, so an unknown key never leads to an
        // organization being created.
        final ApplicationUser admin = getUser(adminUserKey);
        final ApplicationUser user = getUser(userKey);
        try {
            Optional<CustomerOrganization> organization = organizationService.getOrganizationByName(admin, organizationName);
            // With create false a missing organization is an error rather than a false return,
            // because false is kept for an existing membership.
            if (!organization.isPresent()) {
                if (!create) {
                    // This exception is checked, not a RuntimeException, so the catch below lets
                    // it pass with its own message.
                    throw new AtlasCompatApiException("Organization " + organizationName + " does not exist");
                }
                logger.debug("Creating organization {}", organizationName);
                // The organization is created as the admin; if creation throws, the catch wraps it
                // and no user is added.
                organization = Optional.of(organizationService.createOrganization(admin, organizationName));
            }
            // The result is returned as addUsersToOrganization reports it for the one-element set;
            // an organization created above stays even if this call throws.
            return organizationService.addUsersToOrganization(admin, organization.get(), Collections.singleton(user));
        } catch (RuntimeException e) {
            throw new AtlasCompatApiException("Could not assign user " + userKey + " to organization " + organizationName, e);
        }
    }

    private ApplicationUser getUser(String userKey) throws AtlasCompatApiException {
        // A null from getUserByKey means no user has that key and is turned into an exception, so
        // callers never receive a null user.
        final ApplicationUser user = userManager.getUserByKey(userKey);
        if (user == null) {
            throw new AtlasCompatApiException("No user with key " + userKey);
        }
        return user;
    }
}
