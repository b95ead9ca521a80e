/*
 * Answers GET /license by running LicenseChecker.checkLicense() and copying four fields of the
 * resulting status into a JSON object under the keys active, licensingEnabled, evaluation and
 * message.
 */
package de.priritor.userdeactivator.rest;

import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;
import de.priritor.userdeactivator.util.HttpUtils;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
@Path("/license")
@Produces({MediaType.APPLICATION_JSON})
public class UserDeactivatorLicenseResource {

	private final LicenseChecker licenseChecker;

	@Inject
	public UserDeactivatorLicenseResource(LicenseChecker licenseChecker) {
		this.licenseChecker = licenseChecker;
	}

	@GET
	@Path("/")
	public Response getRoot() {
		LicenseStatus licenseStatus = this.licenseChecker.checkLicense();

		// A HashMap keeps no insertion order, so clients must read the keys by name rather than
		// rely on their order in the JSON.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("active", licenseStatus.isLicensed());
		resultMap.put("licensingEnabled", licenseStatus.isEnforced());
		resultMap.put("evaluation", licenseStatus.isEvaluation());
		resultMap.put("message", licenseStatus.getMessage());

		// The no-cache header asks clients and proxies not to reuse the response, so each request
		// reflects a fresh checkLicense() result.
		return Response.ok(resultMap)
				.cacheControl(HttpUtils.CACHE_CONTROL_NO_CACHE)
				.build();
	}
}
