/*
 * Each POST that starts work follows the same path. It checks system-admin privilege and parses
 * the JSON body into UpdateFilteredUsersRequest. It turns the body into filter parameters or
 * answers 400. It then registers a result id and schedules the job. The client gets only that id,
 * then polls result/{id} for partial or final JSON. It can stop the job through
 * result/{id}/cancel, which finds the job by the resultId parameter that start attached.
 * Diagnostics works differently: it looks up one user and answers right away, without a job.
 */
package de.priritor.userdeactivator.rest.ui.endpoint;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.scheduler.config.Schedule;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.ResultManager;
import de.priritor.userdeactivator.rest.ui.endpoint.request.UpdateFilteredUsersRequest;
import de.priritor.userdeactivator.rest.ui.endpoint.request.UserKeyDirectoryIdRequest;
import de.priritor.userdeactivator.rest.ui.job.AbstractJob;
import de.priritor.userdeactivator.rest.ui.job.FindUsersJob;
import de.priritor.userdeactivator.rest.ui.job.RetrieveLoginAttemptsJob;
import de.priritor.userdeactivator.rest.ui.job.UpdateUsersByFilterJob;
import de.priritor.userdeactivator.rest.ui.job.UpdateUsersByUserKeyJob;
import de.priritor.userdeactivator.rest.ui.job.UserFilterUtil;
import de.priritor.userdeactivator.util.GlobalObjectMapper;
import de.priritor.userdeactivator.util.HttpUtils;
import de.priritor.userdeactivator.util.UserDetailUtil;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.Serializable;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * REST endpoint of the user browser and the failed-login tab: starts the search and bulk update jobs,
 * answers their results, cancels them and answers a user's diagnostics. Filters use the keys of the
 * UI's filter query (see UpdateFilteredUsersRequest); paging comes from the query parameters.
 */
@Named
@Path("ui/users")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class UserBrowserEndpoint extends AbstractEndpoint {

    /**
     * Shared 400 message for a body that cannot be parsed, lacks a required field or carries an
     * invalid period.
     */
    private static final String REQUEST_CONTENT_NOT_VALID = "Request content not valid.";
    /**
     * One constant serves as the job parameter name in start, as the parameter cancel searches by
     * and as the field name in start's answer, so the three always agree.
     */
    private static final String RESULT_ID = "resultId";

    @Inject
    public UserBrowserEndpoint(final ComponentProvider cp) {
        super(cp);
    }

    @POST
    @Path("find")
    public Response findUsers(@Context final HttpServletRequest request, final String jsonBody,
                              @QueryParam("page") final Integer page, @QueryParam("limit") final Integer limit,
                              @QueryParam("sortAscending") final Boolean sortAscending)
        throws InsufficientUserPrivilegeException {
        // Runs before the body is parsed, so no filter is built and no job is created until the
        // privilege check has returned.
        checkSysadminPrivilege(request);
        final UpdateFilteredUsersRequest req = parse(jsonBody);
        // No inclusion keys here, unlike the failed-login search. The filter is null both for an
        // unparsable body and for an invalid period, and both cases answer 400.
        final UserFilterUtil.UserFilterParameters filter = req == null ? null : toFilter(req, Collections.emptySet());
        if (filter == null) {
            return HttpUtils.createMessageResponse(HttpServletResponse.SC_BAD_REQUEST, REQUEST_CONTENT_NOT_VALID);
        }
        // Page, limit and sortAscending are passed on as received; each is null when the query
        // omits it. The answer holds a result id, not the users.
        return start(new FindUsersJob(cp, filter, req.isResultCacheDisabled(), req.isFilterTimeSinceLastActivityByLogin(),
                                      new Pagination(page, limit, sortAscending)), "find-users");
    }

    @POST
    @Path("failed-login-attempts")
    public Response findFailedLoginAttempts(@Context final HttpServletRequest request, final String jsonBody,
                                            @QueryParam("page") final Integer page, @QueryParam("limit") final Integer limit,
                                            @QueryParam("sortAscending") final Boolean sortAscending)
        throws InsufficientUserPrivilegeException {
        checkSysadminPrivilege(request);
        final UpdateFilteredUsersRequest req = parse(jsonBody);
        // Same flow as find, but the inclusion keys are those of users with failed login attempts,
        // read when the request arrives.
        final UserFilterUtil.UserFilterParameters filter = req == null ? null : toFilter(req, failedLoginUserKeys());
        if (filter == null) {
            return HttpUtils.createMessageResponse(HttpServletResponse.SC_BAD_REQUEST, REQUEST_CONTENT_NOT_VALID);
        }
        return start(new RetrieveLoginAttemptsJob(cp, filter, req.isResultCacheDisabled(), req.isFilterTimeSinceLastActivityByLogin(),
                                                  new Pagination(page, limit, sortAscending)), "retrieve-login-attempts");
    }

    /**
     * Updates the users the filter selects; with failedLoginAttempts=true only users with failed login
     * attempts (the failed-login tab).
     */
    @POST
    @Path("update-by-filter")
    public Response updateByFilter(@Context final HttpServletRequest request, final String jsonBody,
                                   @QueryParam("failedLoginAttempts") final boolean failedLoginAttempts)
        throws InsufficientUserPrivilegeException {
        checkSysadminPrivilege(request);
        final UpdateFilteredUsersRequest req = parse(jsonBody);
        // An update needs an action, so a body without one is rejected before any filter is built.
        // A missing failedLoginAttempts parameter binds to false, which gives an empty inclusion
        // set.
        final UserFilterUtil.UserFilterParameters filter = req == null || req.getAction() == null ? null
            : toFilter(req, failedLoginAttempts ? failedLoginUserKeys() : Collections.emptySet());
        if (filter == null) {
            return HttpUtils.createMessageResponse(HttpServletResponse.SC_BAD_REQUEST, REQUEST_CONTENT_NOT_VALID);
        }
        // The flag is passed to the job as well as shaping the filter, so the job knows it came
        // from the failed-login tab.
        return start(new UpdateUsersByFilterJob(cp, filter, req.isResultCacheDisabled(), req.isFilterTimeSinceLastActivityByLogin(),
                                                req.getAction(), req.getGroups(), req.isRemoveAutoGroupsAddedAttribute(),
                                                req.isForced(), failedLoginAttempts), "update-users-by-filter");
    }

    @POST
    @Path("update-by-key")
    public Response updateByUserKey(@Context final HttpServletRequest request, final String jsonBody)
        throws InsufficientUserPrivilegeException {
        checkSysadminPrivilege(request);
        final UpdateFilteredUsersRequest req = parse(jsonBody);
        // Updating by key needs an action and at least one user key. No filter is built here, so
        // the period and status fields of the body are never read.
        if (req == null || req.getAction() == null || req.getUserKeys().isEmpty()) {
            return HttpUtils.createMessageResponse(HttpServletResponse.SC_BAD_REQUEST, REQUEST_CONTENT_NOT_VALID);
        }
        // The filter directory id is passed to the job unchanged here, with no -4 mapping as in
        // diagnostics.
        return start(new UpdateUsersByUserKeyJob(cp, req.getUserKeys(), req.getAction(), req.getGroups(),
                                                 req.getFilterDirectoryId(), req.isRemoveAutoGroupsAddedAttribute(),
                                                 req.isForced()), "update-users-by-user-key");
    }

    /**
     * Answers {"partial": ..., "result": ...}; result is null while a job has stored nothing yet.
     */
    @GET
    @Path("result/{id}")
    public Response getResult(@Context final HttpServletRequest request, @PathParam("id") final int id)
        throws InsufficientUserPrivilegeException {
        checkSysadminPrivilege(request);
        // The stored JSON is pasted into the answer unescaped, so it must already be valid JSON.
        // For example, a partial result yields {"partial":true,"result":<stored JSON>} and a
        // finished one {"partial":false,...}.
        final ResultManager.Result result = cp.ip.resultManager.getResultJson(id);
        if (!result.isRecognized()) {
            return HttpUtils.createMessageResponse(HttpServletResponse.SC_NOT_FOUND, "Unknown result id.");
        }
        // A recognized result without JSON has a null partial flag: the job has not stored anything yet.
        return ok("{\"partial\":" + !Boolean.FALSE.equals(result.isPartial()) + ",\"result\":" + result.getResultJson() + "}");
    }

    @POST
    @Path("result/{id}/cancel")
    public Response cancel(@Context final HttpServletRequest request, @PathParam("id") final int id)
        throws InsufficientUserPrivilegeException {
        checkSysadminPrivilege(request);
        // Unknown ids answer 404 before the scheduler is asked to cancel anything.
        if (!cp.ip.resultManager.getResultJson(id).isRecognized()) {
            return HttpUtils.createMessageResponse(HttpServletResponse.SC_NOT_FOUND, "Unknown result id.");
        }
        // The job is matched on the resultId parameter, given here as the id's decimal string: 17
        // becomes "17". Whatever cancelByParameter returns is written as the cancelled value.
        return ok("{\"cancelled\":" + cp.ip.schedulerManager.cancelByParameter(RESULT_ID, String.valueOf(id)) + "}");
    }

    @POST
    @Path("diagnostics")
    public Response diagnostics(@Context final HttpServletRequest request, final String jsonBody)
        throws InsufficientUserPrivilegeException {
        checkSysadminPrivilege(request);
        // An unparsable body becomes null and answers 400, like a missing or blank user key.
        // Unlike parse, a blank body is not replaced by {} here.
        final UserKeyDirectoryIdRequest req = GlobalObjectMapper.deserializeFromJson(jsonBody, UserKeyDirectoryIdRequest.class)
                                                                .orElse(null);
        if (req == null || req.getUserKey() == null || req.getUserKey().isBlank()) {
            return HttpUtils.createMessageResponse(HttpServletResponse.SC_BAD_REQUEST, REQUEST_CONTENT_NOT_VALID);
        }
        // -4 (any directory in the UI) is looked up as -1, as UpdateUsersByUserKeyJob does
        final long directoryId = req.getDirectoryId() == -4L ? -1L : req.getDirectoryId();
        // The user is looked up by the ATTR_USER_KEY attribute in the resolved directory; an empty
        // resulting user answers 404.
        final Optional<AtlasUser> user = cp.mp.atlasUserAdapter
            .readFirstUniqueUser(AtlasUserReference.create("ATTR_USER_KEY", req.getUserKey(), directoryId)).getResultingUser();
        if (user.isEmpty()) {
            return HttpUtils.createMessageResponse(HttpServletResponse.SC_NOT_FOUND, "Unknown user.");
        }
        // The found user is combined with the cached last activity for the same key and serialized
        // straight into the answer, with no job or result id.
        return ok(GlobalObjectMapper.serializeToJsonOrThrow(UserDetailUtil.collectUserDiagnostics(
            user.get(), cp.mp, cp.ip.lastActivityCache.getLastActivity(new UserKey(req.getUserKey())))));
    }

    private static UpdateFilteredUsersRequest parse(final String jsonBody) {
        // A null or blank body is read as {}, so a request without a body gives a request object
        // with its default values. Only JSON that cannot be parsed gives null.
        return GlobalObjectMapper.deserializeFromJson(jsonBody == null || jsonBody.isBlank() ? "{}" : jsonBody,
                                                      UpdateFilteredUsersRequest.class).orElse(null);
    }

    /**
     * @return the filter, or null if the period is not an ISO-8601 period ("" means any, "P-1D" never
     * active, "P0D" active at any time)
     */
    private static UserFilterUtil.UserFilterParameters toFilter(final UpdateFilteredUsersRequest req,
                                                                final Set<String> inclusionKeys) {
        final String period = req.getFilterLastActivityPeriod();
        final String status = req.getFilterActivityStatus();
        final Period lastActivity;
        try {
            // For example, "P30D" parses to 30 days and " P1M " is trimmed to one month. Null or
            // blank leaves the period unset, while "30 days" throws and makes the whole filter
            // null.
            lastActivity = period == null || period.isBlank() ? null : Period.parse(period.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
        // Status goes through Boolean.valueOf, so "true" in any letter case gives true and any
        // other non-blank text, such as "yes", gives false; blank leaves it unset.
        return new UserFilterUtil.UserFilterParameters(lastActivity,
                                                       status == null || status.isBlank() ? null : Boolean.valueOf(status.trim()),
                                                       req.getFilterContentPattern(), req.getFilterInGroups(),
                                                       req.getFilterNotInGroups(), req.getFilterApplicationAccess(),
                                                       req.getFilterExclusionKeys(), inclusionKeys, req.getFilterDirectoryId());
    }

    private Set<String> failedLoginUserKeys() {
        // Read fresh on each call and converted from UserKey to its string value; equal keys
        // collapse into one set entry.
        return cp.ip.lastActivityCache.getFailedLoginAttemptsUserKeys().stream().map(UserKey::getStringValue)
                 .collect(Collectors.toSet());
    }

    /**
     * Starts the job once, right away, under a new result id and answers {"resultId": id}.
     */
    private Response start(final AbstractJob job, final String prefix) {
        // The result id exists before scheduling, so it can go into the job's parameters and the
        // client can poll as soon as it has the answer.
        final int resultId = cp.ip.resultManager.initiateResult(job);
        // An empty answer from schedule means the job was not scheduled, and the client gets 500
        // instead of a result id.
        if (cp.ip.schedulerManager.schedule(Schedule.forInterval(0, null), job, prefix, Map.<String, Serializable>of(RESULT_ID, resultId)).isEmpty()) {
            return HttpUtils.createMessageResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Job could not be scheduled.");
        }
        // Example answer: {"resultId":17}.
        return ok("{\"" + RESULT_ID + "\":" + resultId + "}");
    }

    private static Response ok(final String json) {
        // Every answer is marked no-cache, so repeated polls of result/{id} are not served a stale
        // copy.
        return Response.ok(json).cacheControl(HttpUtils.CACHE_CONTROL_NO_CACHE).build();
    }
}
