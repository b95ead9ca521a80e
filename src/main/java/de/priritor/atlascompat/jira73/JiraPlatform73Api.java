/*
 * Implements the Jira platform calls on Jira's ApplicationManager and LicenseCountService, which
 * are fetched through ComponentAccessor in the constructor and kept for the object's lifetime.
 * Each method catches runtime failures from Jira and rethrows them as the checked
 * AtlasCompatApiException with the original as cause, so callers handle one exception type.
 */
package de.priritor.atlascompat.jira73;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.jira.bc.license.LicenseCountService;
import com.atlassian.jira.component.ComponentAccessor;

import de.priritor.atlascompat.api.JiraPlatformApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.api.exception.AtlasCompatComponentException;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jira platform API for Jira 7.3 up to 7.x. The Jira components are looked up once, when the API is
 * created.
 */
public class JiraPlatform73Api implements JiraPlatformApi {

    private static final Logger logger = LoggerFactory.getLogger(JiraPlatform73Api.class);

    private final ApplicationManager applicationManager;
    private final LicenseCountService licenseCountService;

    /**
     * @throws AtlasCompatComponentException If Jira's application manager or licence count service
     *                                       is not available.
     */
    public JiraPlatform73Api() throws AtlasCompatComponentException {
        // Both components are checked together, so an instance only exists when both were found;
        // the separate AtlasCompatComponentException lets callers tell unavailable components
        // apart from a failing call.
        this.applicationManager = ComponentAccessor.getComponent(ApplicationManager.class);
        this.licenseCountService = ComponentAccessor.getComponent(LicenseCountService.class);
        if (applicationManager == null || licenseCountService == null) {
            throw new AtlasCompatComponentException("Jira ApplicationManager or LicenseCountService is not available");
        }
    }

    @Override
    public Optional<String> getApplicationVersion(String applicationKey) throws AtlasCompatApiException {
        try {
            // A key rejected by ApplicationKey.valueOf, like any other runtime failure in the
            // lookup, lands in the catch below and becomes an exception, not an empty result.
            final ApplicationKey key = ApplicationKey.valueOf(applicationKey);
            // getApplication returns an Atlassian Option; mapping to the version and calling
            // getOrNull gives null for an uninstalled application, which Optional.ofNullable turns
            // into empty.
            return Optional.ofNullable(applicationManager.getApplication(key).map(Application::getVersion).getOrNull());
        } catch (RuntimeException e) {
            // The exception is the last argument, so SLF4J logs its stack trace; the rethrown
            // exception also carries it as cause.
            logger.debug("Reading the version of application {} failed", applicationKey, e);
            throw new AtlasCompatApiException("Could not read the version of application " + applicationKey, e);
        }
    }

    @Override
    public void flushBillableUsersCache() throws AtlasCompatApiException {
        try {
            licenseCountService.flushBillableUsersCache();
        } catch (RuntimeException e) {
            throw new AtlasCompatApiException("Could not flush the billable users cache", e);
        }
    }

    @Override
    public int getTotalBillableUsers() throws AtlasCompatApiException {
        try {
            // The count is passed through as the service returns it; only runtime failures are
            // converted.
            return licenseCountService.totalBillableUsers();
        } catch (RuntimeException e) {
            throw new AtlasCompatApiException("Could not count the billable users", e);
        }
    }
}
