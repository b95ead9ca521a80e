/*
 * Serves a REST call that takes a cron expression as JSON and returns the time it next fires. Each
 * request first passes a privilege check for read access on the given UI path, then a web sudo
 * check. Only after both is the expression evaluated by the injected validator. The reply carries
 * status "ok" with the computed time and is marked not cacheable.
 */
package de.priritor.reconfigure.cronexpressionrest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.WebSudoRequiredException;
import de.priritor.reconfigure.api.Configuration;
import de.priritor.reconfigure.api.ConfigurationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/cronexpression")
public class CronExpressionRestResource<C extends Configuration> {
    private static final Logger logger = LoggerFactory.getLogger(CronExpressionRestResource.class);
    private final PrivilegeChecker privilegeChecker;
    private final ConfigurationService<C> configurationService;
    /**
     * The next run depends on the moment of the request, so a cached response would report a stale
     * time.
     */
    private static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
    private static final CacheControl CC_NO_CACHE = CacheControl.valueOf(CC_NO_CACHE_VALUE);
    private final CronExpressionValidator cronExpressionValidator;

    @Autowired
    public CronExpressionRestResource(ConfigurationService<C> configurationService, PrivilegeChecker privilegeChecker, CronExpressionValidator cronExpressionValidator) {
        this.privilegeChecker = privilegeChecker;
        this.configurationService = configurationService;
        this.cronExpressionValidator = cronExpressionValidator;
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/nextrun/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response getNextSync(CronExpressionRestType cronExpression, @Context HttpServletRequest request, @PathParam("uiPath") String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        // This throws InsufficientUserPrivilegeException before anything else runs. The returned
        // profile feeds the web sudo decision on the next line, so this order must stay.
        UserProfile userProfile = privilegeChecker.checkPrivileges(request, configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath));
        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath), request, null);
        // The value returned for an invalid or never-firing expression is set by the validator
        // implementation, not here.
        long next = cronExpressionValidator.getNextScheduledSyncAsLong(cronExpression.cronExpression);

        return Response.ok(new CronExpressionRestType("ok", next)).cacheControl(CC_NO_CACHE).build();
    }
}
