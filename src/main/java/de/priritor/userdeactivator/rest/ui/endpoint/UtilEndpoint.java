/*
 * Serves sysadmin-only POST helpers for the UI: creating a group, checking whether one or several
 * groups grant access to an application, and sending the caller a test soon-to-be-deactivated
 * e-mail. Each handler checks the sysadmin privilege before reading the body. The three JSON
 * handlers answer 400 when the body cannot be deserialized or fails isValid. Successful replies
 * carry the no-cache header, and the access checks and the mail test wrap their data in a
 * frontendState object.
 */
package de.priritor.userdeactivator.rest.ui.endpoint;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.userdeactivator.model.AutoDeactivateConfiguration;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.endpoint.request.GroupApplicationAccessCheckRequest;
import de.priritor.userdeactivator.rest.ui.endpoint.request.GroupHasAppAccessCheckResponse;
import de.priritor.userdeactivator.rest.ui.endpoint.request.GroupRequestResponse;
import de.priritor.userdeactivator.rest.ui.endpoint.request.GroupsApplicationAccessCheckRequest;
import de.priritor.userdeactivator.rest.ui.endpoint.request.GroupsWithAppAccessCheckResponse;
import de.priritor.userdeactivator.util.GlobalObjectMapper;
import de.priritor.userdeactivator.util.HttpUtils;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * REST endpoint for utility functions.
 */
@Named
@Path("ui/util")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class UtilEndpoint extends AbstractEndpoint {

    /**
     * Shared 400 message for a body that is unparseable or invalid in the three JSON handlers.
     */
    private static final String REQUEST_CONTENT_NOT_VALID = "Request content not valid.";

    /**
     * Used only to find the calling user for the test e-mail.
     */
    private final UserManager userManager;

    @Inject
    public UtilEndpoint(final ComponentProvider cp, final UserManager userManager) {
        super(cp);
        this.userManager = userManager;
    }


    /**
     * Create a group with the given name if it doesn't exist yet.
     *
     * @param request  Context HttpServletRequest object.
     * @param jsonBody A String containing the serialized JSON payload that contains information about the group.
     * @throws InsufficientUserPrivilegeException If the user does not have sysadmin privileges.
     */
    @POST
    @Path("create-group")
    public Response createGroup(@Context final HttpServletRequest request,
                                final String jsonBody)
        throws InsufficientUserPrivilegeException {

        checkSysadminPrivilege(request);

        // An unparseable body becomes null here, so it gets the same 400 as an invalid one.
        final GroupRequestResponse requestObject = GlobalObjectMapper.deserializeFromJson(jsonBody,
                                                                                          GroupRequestResponse.class)
                                                                     .orElse(null);
        if (requestObject == null || !requestObject.isValid()) {
            return HttpUtils.createMessageResponse(HttpServletResponse.SC_BAD_REQUEST,
                                                   REQUEST_CONTENT_NOT_VALID);
        }

        // Trimmed, so surrounding spaces are part of neither the created group name nor the name
        // echoed back.
        final String targetGroupName = requestObject.getGroup().trim();
        // Three outcomes: empty means the group already exists (409), true means it was created
        // (200, echoing the trimmed name), and false means creation failed (400).
        final Optional<Boolean> groupCreationStatus = cp.ip.groupHelper.createGroup(targetGroupName);
        return groupCreationStatus.map(status -> {
            if (Boolean.TRUE.equals(status)) {
                String responseBody = GlobalObjectMapper.serializeToJsonOrThrow(new GroupRequestResponse(
                    targetGroupName));
                return Response.ok(responseBody)
                               .cacheControl(HttpUtils.CACHE_CONTROL_NO_CACHE)
                               .build();
            } else {
                return HttpUtils.createMessageResponse(
                    HttpServletResponse.SC_BAD_REQUEST,
                    "Not able to create the group");
            }
        }).orElse(HttpUtils.createMessageResponse(HttpServletResponse.SC_CONFLICT,
                                                  "Group already exists"));
    }

    /**
     * Reports in frontendState whether the trimmed group is among the groups that grant access to
     * the given application; an unknown group simply gives false.
     */
    @POST
    @Path("is-access-group")
    public Response isAccessGroup(@Context final HttpServletRequest request,
                                  final String jsonBody)
        throws InsufficientUserPrivilegeException {

        checkSysadminPrivilege(request);

        final GroupApplicationAccessCheckRequest requestObject = GlobalObjectMapper.deserializeFromJson(jsonBody,
                                                                                                        GroupApplicationAccessCheckRequest.class)
                                                                                   .orElse(null);
        if (requestObject == null || !requestObject.isValid()) {
            return HttpUtils.createMessageResponse(HttpServletResponse.SC_BAD_REQUEST,
                                                   REQUEST_CONTENT_NOT_VALID);
        }
        final String group = requestObject.getGroup().trim();
        final boolean isAccessGroup = cp.mp.atlasUserAdapter
            .getGroupsForApplicationAccess(requestObject.getApplication()).contains(group);
        // The wrapper is built by string concatenation around the serialized object, giving
        // {"frontendState": <object>}.
        return Response.ok("{ \"frontendState\":" + GlobalObjectMapper.serializeToJsonOrThrow(
                           new GroupHasAppAccessCheckResponse(isAccessGroup)) + "}")
                       .cacheControl(HttpUtils.CACHE_CONTROL_NO_CACHE)
                       .build();
    }

    /**
     * Returns in frontendState the requested groups that grant access, e.g. requested {a, b, c}
     * and access groups {b, d} give {b}. No match gives an empty set, still with status 200.
     * Unlike isAccessGroup, these names are not trimmed.
     */
    @POST
    @Path("check-groups-for-app-access")
    public Response checkIfAtLeastOneGroupProvidesAppAccess(@Context final HttpServletRequest request,
                                                            final String jsonBody)
        throws InsufficientUserPrivilegeException {

        checkSysadminPrivilege(request);

        final GroupsApplicationAccessCheckRequest requestObject = GlobalObjectMapper.deserializeFromJson(jsonBody,
                                                                                                         GroupsApplicationAccessCheckRequest.class)
                                                                                    .orElse(null);
        if (requestObject == null || !requestObject.isValid()) {
            return HttpUtils.createMessageResponse(HttpServletResponse.SC_BAD_REQUEST,
                                                   REQUEST_CONTENT_NOT_VALID);
        }

        final Set<String> groupsToValidate = requestObject.getGroups();
        final Set<String> groupsWithApplicationAccess = cp.mp.atlasUserAdapter
            .getGroupsForApplicationAccess(requestObject.getApplication());
        // Copied so that retainAll changes the copy rather than the set held by the request
        // object.
        final Set<String> groupsThatStillHaveAppAccess = new HashSet<>(groupsToValidate);
        groupsThatStillHaveAppAccess.retainAll(groupsWithApplicationAccess);
        return Response.ok("{ \"frontendState\":" + GlobalObjectMapper.serializeToJsonOrThrow(
                           new GroupsWithAppAccessCheckResponse(groupsThatStillHaveAppAccess)) + "}")
                       .cacheControl(HttpUtils.CACHE_CONTROL_NO_CACHE)
                       .build();
    }

    /**
     * Send a soon-to-be-deactivated test e-mail to the currently logged-in user.
     *
     * @param request  Context HttpServletRequest object.
     * @param jsonBody The request body; not used.
     * @throws InsufficientUserPrivilegeException If the user does not have sysadmin privileges.
     */
    @POST
    @Path("soon-to-be-deactivated-test-email")
    public Response sendSoonToBeDeactivatedTestEmail(@Context final HttpServletRequest request,
                                                     final String jsonBody)
        throws InsufficientUserPrivilegeException {

        checkSysadminPrivilege(request);

        // A caller without a profile, key or username gets 500.
        final UserProfile userProfile = userManager.getRemoteUser(request);
        if (userProfile == null || userProfile.getUserKey() == null || userProfile.getUsername() == null) {
            return HttpUtils.createMessageResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                                   "Could not retrieve user profile");
        }

        // Finds the caller's AtlasUser through the ATTR_USER_KEY attribute, taking the first
        // unique match; when there is none, the handler answers 500.
        final AtlasUserResult atlasUserResult = cp.mp.atlasUserAdapter.readFirstUniqueUser(
            AtlasUserReference.create("ATTR_USER_KEY", userProfile.getUserKey(), -1L));
        final Optional<AtlasUser> resultingUser = atlasUserResult.getResultingUser();

        if (resultingUser.isPresent()) {
            // The saved configuration is loaded on each call, so the test mail follows the current
            // settings.
            final AutoDeactivateConfiguration conf = cp.ip.configurationService.load().getAutoDeactivateConfiguration();
            cp.ip.soonDeactivateEmailHandler.send(resultingUser.get(), 1L, conf);
            // The reply names the e-mail address from the SAL profile, inserted directly into the
            // JSON text.
            return Response.ok("{ \"frontendState\": { \"soonToBeDeactivatedEmailSentTo\": \""
                               + userProfile.getEmail() + "\"}}")
                           .cacheControl(HttpUtils.CACHE_CONTROL_NO_CACHE)
                           .build();
        } else {
            return HttpUtils.createMessageResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                                   "Could not retrieve atlas-user object");
        }
    }
}
