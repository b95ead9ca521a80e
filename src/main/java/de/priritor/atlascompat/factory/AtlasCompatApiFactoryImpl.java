/*
 * Decides at runtime which versioned Jira compatibility implementation to hand out, based on the
 * platform id and version reported by SAL ApplicationProperties. The platform getters and
 * is*Platform checks read that properties object directly on every call, with nothing cached.
 * getJiraPlatformApi parses the Jira version and picks the 7.3 or 8+ implementation.
 * getJiraServiceDeskApi first obtains a platform API only to ask it for the installed Service Desk
 * version, then picks the 3.3 or 4+ implementation. Every failure path logs and returns
 * Optional.empty() instead of throwing, and each call builds a new instance.
 */
package de.priritor.atlascompat.factory;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraPlatformApi;
import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.api.exception.AtlasCompatComponentException;
import de.priritor.atlascompat.factory.util.Version;
import de.priritor.atlascompat.jira73.JiraPlatform73Api;
import de.priritor.atlascompat.jira73.JiraServiceDesk33Api;
import de.priritor.atlascompat.jira8.JiraPlatform8Api;
import de.priritor.atlascompat.jira8.JiraServiceDesk4Api;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Used to decide which Impl of the AtlasCompatApi is necessary to implement the common API.
 */
@ExportAsService(AtlasCompatApiFactory.class)
@Component("AtlasCompatApiFactory")
public class AtlasCompatApiFactoryImpl implements AtlasCompatApiFactory {

    private static final Logger logger = LoggerFactory.getLogger(AtlasCompatApiFactoryImpl.class);
    private final ApplicationProperties applicationProperties;

    @Autowired
    public AtlasCompatApiFactoryImpl(@ComponentImport final ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
        // The field is assigned on the line above because getPlatformApplicationDisplayName reads
        // it; swapping the two lines would throw a NullPointerException during construction.
        logger.info("atlas-compat starting up on {} platform", getPlatformApplicationDisplayName());
    }

    @Override
    public String getPlatformApplicationId() {
        return applicationProperties.getPlatformId();
    }

    @Override
    public String getPlatformApplicationDisplayName() {
        return applicationProperties.getDisplayName();
    }

    @Override
    public String getPlatformApplicationVersion() {
        return applicationProperties.getVersion();
    }

    private Version getPlatformApplicationVersionObj() {
        return Version.of(applicationProperties.getVersion());
    }

    @Override
    public boolean isJiraPlatform() {
        return applicationProperties.getPlatformId().equals("jira");
    }

    @Override
    public boolean isConfluencePlatform() {
        return applicationProperties.getPlatformId().equals("conf");
    }

    @Override
    public boolean isBitbucketPlatform() {
        final String platformId = applicationProperties.getPlatformId();
        // Two platform ids identify the same product here, so either one counts as a match.
        return platformId.equals("stash") || platformId.equals("bitbucket");
    }

    @Override
    public boolean isBambooPlatform() {
        return applicationProperties.getPlatformId().equals("bamboo");
    }

    @Override
    public boolean isFecruPlatform() {
        return applicationProperties.getPlatformId().equals("fisheye");
    }

    @Override
    public Optional<JiraPlatformApi> getJiraPlatformApi() {
        if (!isJiraPlatform()) {
            logger.info("I'm not a Jira. Not giving out Platform Compat API");
            return Optional.empty();
        }

        // Parsing happens outside the try, so only exceptions from the version getters and the
        // implementation constructors reach the catch blocks below.
        final Version jiraVersionObj = getPlatformApplicationVersionObj();
        try {
            final int majorVersion = jiraVersionObj.getMajorVersion();
            // Major 7 is accepted only from minor 3 on: "7.2.0" returns empty and "7.13.5" yields
            // JiraPlatform73Api.
            if (majorVersion == 7) {
                if (jiraVersionObj.getMinorVersion() < 3) {
                    logger.warn("Jira version < 7.3 is no longer supported");
                    return Optional.empty();
                }

                return Optional.of(new JiraPlatform73Api());
            }

            // Majors 8 through 11 all share one implementation, so "9.4.0" yields
            // JiraPlatform8Api; "6.4" and "12.0" fall through to the warning below.
            if (majorVersion >= 8 && majorVersion <= 11) {
                return Optional.of(new JiraPlatform8Api());
            }

            logger.warn("Incompatible Jira Platform major version {}", jiraVersionObj);
            return Optional.empty();
        } catch (AtlasCompatComponentException e) {
            logger.warn("Jira Platform components are not ready or not installed.");
            return Optional.empty();
        } catch (AtlasCompatApiException e) {
            logger.warn("Unknown error initializing Jira Platform API.");
            return Optional.empty();
        }
    }

    @Override
    public Optional<JiraServiceDeskApi> getJiraServiceDeskApi() {
        if (!isJiraPlatform()) {
            logger.info("I'm not a Jira. Not giving out Service Desk Compat API");
            return Optional.empty();
        }

        // The platform API is needed to read the Service Desk version, so no Service Desk API can
        // be returned if this step fails.
        final Optional<JiraPlatformApi> jiraPlatformApi = getJiraPlatformApi();
        if (!jiraPlatformApi.isPresent()) {
            logger.warn("Jira Platform Compat API could not be loaded to check for Service Desk Presence.");
            return Optional.empty();
        }

        // Declared outside the first try so the version parsed there is still in scope for the
        // selection try below.
        Version serviceDeskVersionObj;
        try {
            // An empty result means Service Desk is not installed, which is logged at debug level
            // only, since it is an expected state.
            final Optional<String> serviceDeskVersionOpt = jiraPlatformApi.get().getApplicationVersion("jira-servicedesk");
            if (!serviceDeskVersionOpt.isPresent()) {
                logger.debug("Jira Service Desk Compat API could not be loaded since Service Desk is currently not installed or loaded.");
                return Optional.empty();
            }

            serviceDeskVersionObj = Version.of(serviceDeskVersionOpt.get());
        } catch (AtlasCompatApiException e) {
            logger.debug("Jira Service Desk Compat API could not be loaded since application version could not be queried.");
            return Optional.empty();
        }

        try {
            final int majorVersion = serviceDeskVersionObj.getMajorVersion();
            // The choice uses only the Service Desk version, not the platform implementation
            // chosen above: "3.2.x" gives empty, "3.16" gives JiraServiceDesk33Api, and "4.0"
            // through "11.x" give JiraServiceDesk4Api.
            if (majorVersion == 3) {
                if (serviceDeskVersionObj.getMinorVersion() < 3) {
                    logger.debug("Jira Servicedesk < 3.3 is no longer supported");
                    return Optional.empty();
                }

                return Optional.of(new JiraServiceDesk33Api());
            }

            if (majorVersion >= 4 && majorVersion <= 11) {
                return Optional.of(new JiraServiceDesk4Api());
            }

            logger.warn("Incompatible Jira Service Desk version {}", serviceDeskVersionObj);
            return Optional.empty();
        } catch (AtlasCompatComponentException e) {
            logger.debug("Jira Service Desk components are not ready or not installed.");
            return Optional.empty();
        } catch (AtlasCompatApiException e) {
            logger.warn("Unknown error initializing Jira Service Desk API.");
            return Optional.empty();
        }
    }

}
