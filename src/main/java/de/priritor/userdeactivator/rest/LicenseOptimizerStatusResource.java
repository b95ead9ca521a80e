/*
 * Serves GET /license-optimizer-status/confluence, reporting whether the running license optimizer
 * configuration holds an active entry under the key "conf". The JSON body is built by string
 * concatenation rather than a serializer. Any exception is logged and the caller still gets HTTP
 * 200 with active false, so the client never sees an error status from this endpoint.
 */
package de.priritor.userdeactivator.rest;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/license-optimizer-status")
@ConfluenceComponent
public class LicenseOptimizerStatusResource {
    private static final Logger log = LoggerFactory.getLogger(LicenseOptimizerStatusResource.class);
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

    @Inject
    public LicenseOptimizerStatusResource(
        LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    @GET
    @Path("/confluence")
    @Produces(MediaType.APPLICATION_JSON)
    public Response isConfluenceLicenseOptimizerActive(@Context HttpServletRequest request) {
        try {
            // The && short-circuits, so get("conf") runs only when the key exists; with no "conf"
            // entry the body is {"active": false}, and with an entry it mirrors that entry's
            // isActive().
            boolean isActive = licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("conf") &&
                licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isActive();
            return Response.ok("{\"active\": " + isActive + "}").build();
        } catch (Exception e) {
            log.error("Error checking License Optimizer status for Confluence", e);
            return Response.ok("{\"active\": false}").build();
        }
    }
}
