/*
 * Runs as a scheduled job that removes users from the group granting access to an application once
 * they have been inactive longer than a configured duration. Each run first refreshes the stored
 * remaining-license counts for active configurations that ask for per-minute queries. It then
 * stops unless the current node has the lowest id and the host is writable. For each active
 * application configuration it searches for group members whose last activity is older than the
 * boundary or absent, rechecks each against the activity cache, and on Confluence spares users
 * holding an unexpired temporary license. A missing directory makes it rewrite that configuration
 * to search all directories, and one cancel handle is shared by the searches and terminate.
 */
package de.priritor.userdeactivator.optimizer;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.Schedule;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.user.SearchFilterBuilder;
import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;
import de.priritor.userdeactivator.model.UserDeactivatorConfiguration;
import de.priritor.userdeactivator.platform.HostProduct;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.scheduler.SchedulerManagerJob;
import de.priritor.userdeactivator.util.GlobalObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constructing this bean also registers it with the scheduler, so no separate scheduling call is
 * needed.
 */
@Named
public class LicenseOptimizerTask implements SchedulerManagerJob {
  private static final Logger log =
      LoggerFactory.getLogger(LicenseOptimizerTask.class);
  /**
   * Repeat interval passed to the scheduler: one minute, i.e. 60000 ms.
   */
  private static final long INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);

  private final ComponentProvider cp;
  private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
  /**
   * One handle for the task's whole lifetime; once terminate cancels it, nothing here resets it,
   * so every later run skips processPlatformConfiguration and searches receive a cancelled handle.
   */
  private final CancelHandle cancelHandle = CancelHandle.create();

  @Inject
  public LicenseOptimizerTask(
      ComponentProvider componentProvider,
      LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
    this.cp = componentProvider;
    this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;

    // The schedule is registered as a post-initialization action of the scheduler; the first run
    // is planned 30 seconds after construction, then every INTERVAL_MS, under the job name
    // "license-optimizer".
    cp.ip.schedulerManager.addPostInitializationAction(
        Schedule.forInterval(
            INTERVAL_MS, new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30))),
        this,
        "license-optimizer");
  }

  @Override
  public void processSchedulerJob(JobRunnerRequest jobRunnerRequest) {
    // Without a valid license the run does nothing at all, not even the license-count refresh
    // below.
    if (!cp.mp.licenseChecker.checkLicense().isLicensed()) {
      log.info("User Deactivator is not licensed, exiting.");
      return;
    }

    // The null check must come before isActive because the map may have no "conf" entry; the
    // refresh runs on every node, since it precedes the lowest-id check.
    if (cp.ip.platformSpecifics.getHostProduct().equals(HostProduct.CONFLUENCE)
        && licenseOptimizerConfigurationService.getRunningConfiguration().get("conf") != null
        && licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isActive()
        && licenseOptimizerConfigurationService
            .getRunningConfiguration()
            .get("conf")
            .isQueryAvailableLicensesEveryMinuteOnly()) {
      log.debug(
          "remaining Confluence licenses before: {}",
          licenseOptimizerConfigurationService.getRemainingLicensesConfluence());
      licenseOptimizerConfigurationService.setRemainingLicensesConfluence();
      log.debug(
          "remaining Confluence licenses after: {}",
          licenseOptimizerConfigurationService.getRemainingLicensesConfluence());
    }

    // The three Jira application keys are checked independently, so any combination of them can be
    // refreshed in one run.
    if (cp.ip.platformSpecifics.getHostProduct().equals(HostProduct.JIRA)) {
      if (licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk")
              != null
          && licenseOptimizerConfigurationService
              .getRunningConfiguration()
              .get("jira-servicedesk")
              .isActive()
          && licenseOptimizerConfigurationService
              .getRunningConfiguration()
              .get("jira-servicedesk")
              .isQueryAvailableLicensesEveryMinuteOnly()) {
        log.debug(
            "remaining JSM licenses before: {}",
            licenseOptimizerConfigurationService.getRemainingLicensesJiraServiceDesk());
        licenseOptimizerConfigurationService.setRemainingLicensesJiraServiceDesk();
        log.debug(
            "remaining JSM licenses after: {}",
            licenseOptimizerConfigurationService.getRemainingLicensesJiraServiceDesk());
      }
      if (licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-software")
              != null
          && licenseOptimizerConfigurationService
              .getRunningConfiguration()
              .get("jira-software")
              .isActive()
          && licenseOptimizerConfigurationService
              .getRunningConfiguration()
              .get("jira-software")
              .isQueryAvailableLicensesEveryMinuteOnly()) {
        log.debug(
            "remaining Jira Software licenses before: {}",
            licenseOptimizerConfigurationService.getRemainingLicensesJiraSoftware());
        licenseOptimizerConfigurationService.setRemainingLicensesJiraSoftware();
        log.debug(
            "remaining Jira Software licenses after: {}",
            licenseOptimizerConfigurationService.getRemainingLicensesJiraSoftware());
      }
      if (licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-core") != null
          && licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-core").isActive()
          && licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-core").isQueryAvailableLicensesEveryMinuteOnly()) {
        log.debug("remaining Jira Core licenses before: {}", licenseOptimizerConfigurationService.getRemainingLicensesJiraCore());
        licenseOptimizerConfigurationService.setRemainingLicensesJiraCore();
        log.debug("remaining Jira Core licenses after: {}", licenseOptimizerConfigurationService.getRemainingLicensesJiraCore());
      }
    }

    // From here on only the node with the lowest id continues; other nodes have still refreshed
    // license counts above.
    if (!cp.ip.dcChecker.hasCurrentNodeLowestId()) {
      log.trace("Not starting the optimizer task because the node is not the one with the lowest id");
      return;
    }

    // The check goes through platformSpecifics for any host, although the log text names
    // Confluence.
    if (cp.ip.platformSpecifics.isReadOnlyMode()) {
      log.info(
          "Confluence is in read-only mode. User Deactivator will not proceed with auto "
              + "deactivation job.");
      return;
    }

    // The configuration is read once here and used for both the activity check and the processing
    // loop.
    final Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration>
        appConfigurations = licenseOptimizerConfigurationService.getRunningConfiguration();

    log.debug("Starting License Optimizer task that removes inactive users from group providing app access");
    // Activity data is flushed to the database only when at least one configuration is active, so
    // the searches below see current values.
    if (appConfigurations.entrySet().stream()
        .anyMatch(
            licenseOptimizerConfigurationEntry ->
                licenseOptimizerConfigurationEntry.getValue().isActive())) {
      // make sure that the stored activity data is up to date
      cp.ip.lastActivityCache.storeDataInDb();

      // Active entries are processed one after another; the map key is the platform name, which
      // recovery later uses to build a configuration key.
      appConfigurations.entrySet().stream()
          .filter(licenseOptimizerConfigurationEntry -> licenseOptimizerConfigurationEntry.getValue().isActive())
          .forEach(
              licenseOptimizerConfigurationEntry ->
                  processPlatformConfiguration(
                      licenseOptimizerConfigurationEntry.getKey(),
                      licenseOptimizerConfigurationEntry.getValue()));
    } else {
      log.debug("No active License Optimizer configuration found");
    }
  }

  private void processPlatformConfiguration(
      String platform,
      LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration appConfig) {
    // After terminate, every remaining platform of this run and all later runs return here.
    if (cancelHandle.isCancelled()) {
      return;
    }

    // remove access group for users who were inactive for the configured time and are in a group
    // that provides access to the app
    final String accessGroup = appConfig.getAccessGroup();
    final Duration optimizeDuration = appConfig.getOptimizeDuration();
    // A null directory id means no restriction; findUsersWithLastActivity maps it to -4.
    final Long directory = appConfig.getSearchOnlyInDirectoryId();

    // If the access group does not exist, no search or removal happens for this platform.
    if (!cp.ip.groupHelper.checkGroupExistence(accessGroup)) {
      log.debug(
          "Skipping optimization for '{}' because access/ license group '{}' does not exist",
          platform,
          accessGroup);
      return;
    }

    // With a 30-day duration, a user qualifies only if their last activity lies more than 30 days
    // before the moment this line runs.
    final ZonedDateTime optimizeBoundary = ZonedDateTime.now().minus(optimizeDuration);

    // The boundary in epoch milliseconds is used both in the search filter and in the per-user
    // cache check below.
    final long lastActivityBorderMillis = optimizeBoundary.toInstant().toEpochMilli();

    log.debug("Searching for users who are members of group '{}' and have never been active or inactive since {}", accessGroup, lastActivityBorderMillis);
    long start = System.nanoTime();

    // search for users with last activity older than lastActivityBorderMillis ...
    final Optional<UserSearchResult> optionalsWithLastActivity =
        findUsersWithLastActivity(accessGroup, lastActivityBorderMillis, directory, platform);

    // Keys from both searches are appended here; a search that failed returns empty and adds
    // nothing.
    final List<String> userKeys = new ArrayList<>();

    // ... now collect all user keys from search result with last activity
    optionalsWithLastActivity.ifPresent(optionals -> userKeys.addAll(optionals.getUserKeys()));

    // search for users with zero activity
    final Optional<UserSearchResult> optionalsWithZeroActivity =
        findUsersWithLastActivity(accessGroup, null, directory, platform);

    // ... again collect all user keys from search result with zero activity
    optionalsWithZeroActivity.ifPresent(optionals -> userKeys.addAll(optionals.getUserKeys()));

    // Marks the start of the filtering and removal loop, timed separately from the searches.
    long startUserKeyIteration = System.nanoTime();

    // Check for active temporary licenses (Confluence only)
    long currentTime = System.currentTimeMillis();
    // Temporary licenses are only honoured on Confluence; on other hosts every inactive user is
    // removed.
    boolean isConfluence = cp.ip.platformSpecifics.getHostProduct().equals(HostProduct.CONFLUENCE);

    // The search result may lag behind the cache, so each key is rechecked: with boundary B,
    // cached activity B-1 or no entry counts as inactive, while B+5 keeps the user.
    userKeys.stream()
        .filter(userKey -> {
          // First check: is user actually inactive?
          OptionalLong lastActivity = cp.ip.lastActivityCache.getLastActivity(new UserKey(userKey));
          boolean isInactiveByLastActivity = !lastActivity.isPresent() || lastActivity.getAsLong() < lastActivityBorderMillis;
          
          // Only check temporary license if user is actually inactive (performance optimization)
          if (isConfluence && isInactiveByLastActivity) {
            // Check if user has an active temporary license
            Optional<Long> temporaryLicenseExpiry = getTemporaryLicenseExpiry(userKey);
            // currentTime is captured once before the loop; an expiry equal to it is not greater,
            // so that user is removed.
            if (temporaryLicenseExpiry.isPresent() && temporaryLicenseExpiry.get() > currentTime) {
              log.debug("Skipping removal of user {} - has valid temporary license until {}", userKey, temporaryLicenseExpiry.get());
              return false;
            }
          }
          
          // Return result of activity check (already computed above)
          return isInactiveByLastActivity;
        })
        .forEach(userKey -> {
          // Removal happens first; on Confluence any leftover temporary-license attribute is then
          // cleared.
          cp.ip.groupHelper.removeFromGroup(new UserKey(userKey), accessGroup);
          // Clear temporary license attribute if it exists (cleanup after expiry)
          if (isConfluence) {
            // Reached only for users who passed the filter, so any attribute cleared here holds an
            // expiry that is not later than currentTime.
            clearTemporaryLicenseAttribute(userKey);
          }
        });
    long endUserKeyIteration = System.nanoTime();

    long end = System.nanoTime();
    // The total spans both searches and the loop; the second figure covers only the loop.
    log.debug(
        "Completed License Optimizer Group Removal Task in {} nanoseconds, {} nanoseconds for iterating over userkeys and removing users from group",
        (end - start),
        (endUserKeyIteration - startUserKeyIteration));
  }
  
  /**
   * Gets the expiry timestamp of a temporary license if the user has one.
   * 
   * @param userKey The user key
   * @return Optional containing the expiry timestamp, or empty if no temporary license exists
   */
  private Optional<Long> getTemporaryLicenseExpiry(String userKey) {
    // The lookup goes by the user-key attribute; a failed read or a missing user both lead to an
    // empty result.
    AtlasUserResult readResult = cp.mp.atlasUserAdapter.readFirstUniqueUser(
        AtlasUserReference.create("ATTR_USER_KEY", userKey, -1L)
    );
    
    Optional<AtlasUser> resultingUser = readResult.getResultingUser();
    if (readResult.isSuccess() && resultingUser.isPresent()) {
      Optional<String> expiryValue = resultingUser.get().get("ATTR_LIC_OPTIMIZER_TEMPORARY_LICENSE_EXPIRY");
      if (expiryValue.isPresent()) {
        try {
          // The value is treated as epoch milliseconds, since it is compared with
          // System.currentTimeMillis; a non-numeric value such as "abc" yields empty, so that user
          // gets no protection.
          return Optional.of(Long.parseLong(expiryValue.get()));
        } catch (NumberFormatException e) {
          log.warn("Invalid temporary license expiry value for user {}", userKey);
        }
      }
    }
    
    return Optional.empty();
  }
  
  /**
   * Clears the temporary license expiry attribute for a user.
   * This is called when a user with an expired temporary license is removed from the group.
   * 
   * @param userKey The user key
   */
  private void clearTemporaryLicenseAttribute(String userKey) {
    try {
      // The whole cleanup sits in a try block, so any failure is only logged at debug level and
      // the group removal already done stays in place.
      AtlasUserResult readResult = cp.mp.atlasUserAdapter.readFirstUniqueUser(
          AtlasUserReference.create("ATTR_USER_KEY", userKey, -1L)
      );
      
      Optional<AtlasUser> resultingUser = readResult.getResultingUser();
      if (readResult.isSuccess() && resultingUser.isPresent()) {
        AtlasUser atlasUser = resultingUser.get();
        Optional<String> expiryValue = atlasUser.get("ATTR_LIC_OPTIMIZER_TEMPORARY_LICENSE_EXPIRY");
        // The update is only sent when the attribute exists; it writes a copy of the user with the
        // attribute set to an empty set.
        if (expiryValue.isPresent()) {
          // Remove the attribute
          AtlasUserResult updateResult = cp.mp.atlasUserAdapter.update(
              AtlasUser.builder().from(atlasUser)
                  .with("ATTR_LIC_OPTIMIZER_TEMPORARY_LICENSE_EXPIRY", Collections.emptySet())
                  .build()
          );
          // A failed update is not logged.
          if (updateResult.isSuccess()) {
            log.debug("Cleared temporary license attribute for user {}", userKey);
          }
        }
      }
    } catch (Exception e) {
      log.debug("Error clearing temporary license attribute for user {}: {}", userKey, e.getMessage());
    }
  }

  private Optional<UserSearchResult> findUsersWithLastActivity(
      final String inGroup,
      final Long lastActivityBefore,
      final Long searchOnlyInDirectoryId,
      String platform) {
    // -4 is also the value recovery writes into the configuration, so both paths lead to the same
    // search.
    long directoryId =
        searchOnlyInDirectoryId == null ? -4L : searchOnlyInDirectoryId;

    // This builder carries the directory filter; for -4 it is replaced by one without it.
    SearchFilterBuilder filterBuilder =
        SearchFilter.builder().searchByGroupMemberships(true).directoryId(directoryId).inGroups(inGroup);

    // A directory id of -4 stands for all directories, so the directoryId filter is not set
    // for the query.
    if (directoryId == -4L) {
      filterBuilder = SearchFilter.builder().searchByGroupMemberships(true).inGroups(inGroup);
    }

    // A null bound selects users with no known activity; otherwise users whose last known activity
    // is before the given epoch millisecond.
    if (lastActivityBefore == null) {
      filterBuilder.lastKnownActivityPresent(false);
    } else {
      filterBuilder.lastKnownActivityBefore(lastActivityBefore);
    }

    try {
      long start = System.nanoTime();
      final UserSearchResult searchResult =
          cp.mp.atlasUserAdapter.search(filterBuilder.build(), SortBy.name(), cancelHandle);
      long end = System.nanoTime();
      log.debug(
          "Completed search in {} and found {} users in {} nanoseconds, lastActivityBefore: {}",
          (directoryId == -4L
              ? "all directories"
              : "directory with id " + directoryId),
          searchResult.size(),
          (end - start),
          (lastActivityBefore == null ? "none provided" : lastActivityBefore));

      return Optional.of(searchResult);
    } catch (InvalidSearchFilterException
        | AtlasUserOperationFailedException
        | DirectoryNotFoundException e) {
      log.error("Error while searching for inactive users:", e);

      // Only directory errors trigger recovery; every listed failure is logged and yields empty,
      // so the caller simply gets no users from this search.
      if (e.getClass().getName().endsWith("DirectoryNotFoundException")) {
        log.warn(
            "DirectoryNotFoundException, License Optimizer will now recover from that by updating the config to search in all directories instead ...");
        recoverFromDirectoryNotFoundException(platform);
      }

      return Optional.empty();
    }
  }

  /**
   * Changes one setting via a JSON round trip: the loaded configuration is serialized, the field
   * is set, the result is deserialized, saved, reloaded and applied. For platform "conf" the key
   * is "conf_searchOnlyInDirectoryId", so the next run searches all directories.
   */
  private void recoverFromDirectoryNotFoundException(String platform) {
    try {
      UserDeactivatorConfiguration userDeactivatorConfiguration =
          cp.ip.configurationService.load();
      Optional<String> userDeactivatorConfigOptional =
          GlobalObjectMapper.serializeToJson(userDeactivatorConfiguration);
      // If serialization yields empty, nothing is changed and nothing is logged.
      if (userDeactivatorConfigOptional.isPresent()) {
        String userDeactivatorConfigAsJson = userDeactivatorConfigOptional.get();
        JSONObject userDeactivatorConfig = new JSONObject(userDeactivatorConfigAsJson);

        JSONObject licenseOptimizerConfig =
            userDeactivatorConfig.getJSONObject("licenseOptimizerConfiguration");

        // put overwrites any existing directory id for this platform.
        licenseOptimizerConfig.put(
            platform + "_searchOnlyInDirectoryId", -4L);

        userDeactivatorConfig.put("licenseOptimizerConfiguration", licenseOptimizerConfig);
        Optional<UserDeactivatorConfiguration> userDeactivatorConfigurationOptional =
            GlobalObjectMapper.deserializeFromJson(
                userDeactivatorConfig.toString(), UserDeactivatorConfiguration.class);
        if (userDeactivatorConfigurationOptional.isPresent()) {
          // Saving persists the change; the running configuration only changes once
          // applyConfiguration is called below.
          cp.ip.configurationService.save(userDeactivatorConfigurationOptional.get());

          // The application configurations are rebuilt from a fresh load, so they reflect the
          // saved value rather than the in-memory JSON.
          Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration>
              configurations =
                  cp.ip.licenseOptimizerConfigurationEnhancer.toApplicationConfigurations(
                      cp.ip.configurationService.load().getLicenseOptimizerConfiguration());

          // Applying replaces the running configuration that processSchedulerJob reads at the
          // start of each run.
          licenseOptimizerConfigurationService.applyConfiguration(configurations, true);
          log.warn(
              "Successfully updated LO '{}' config to search in all directories", platform);
        }
      }
    } catch (Exception e) {
      // Any failure here is logged and swallowed; the current search has already returned empty,
      // so the next run meets the same error and retries recovery.
      log.error(
          "Error while updating License Optimizer '{}' config to search in all directories",
          platform,
          e);
    }
  }

  @Override
  public void terminate() {
    // Cancellation is permanent for this instance and stops all further platform processing.
    cancelHandle.cancel();
  }

  @Override
  public boolean isTerminated() {
    // Reports termination straight from the shared cancel handle.
    return cancelHandle.isCancelled();
  }
}
