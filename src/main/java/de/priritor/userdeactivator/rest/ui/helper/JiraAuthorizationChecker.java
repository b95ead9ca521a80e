/*
 * Tells whether a Jira user holds the application role named by a given key. The user is resolved
 * by key through the Jira user manager, and the key string is converted to an ApplicationKey
 * before the role manager is asked.
 */
package de.priritor.userdeactivator.rest.ui.helper;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import jakarta.inject.Inject;

@JiraComponent
public class JiraAuthorizationChecker implements AppAuthorizationChecker {

    private final UserManager userManager;

    private final ApplicationRoleManager applicationRoleManager;

    @Inject
    public JiraAuthorizationChecker
    (@JiraImport("jiraUserManager") final UserManager jiraUserManager, @JiraImport final ApplicationRoleManager applicationRoleManager) {
        this.userManager = jiraUserManager;
        this.applicationRoleManager = applicationRoleManager;
    }

    @Override
    public boolean isUserAuthorized(final String userKey, final String applicationKey) {
        // The looked-up user is passed on as returned, and the role manager alone decides the
        // outcome.
        return applicationRoleManager.userHasRole(userManager.getUserByKey(userKey), ApplicationKey.valueOf(applicationKey));
    }
}
