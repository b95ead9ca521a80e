/*
 * Answers license queries for Jira, where one installation can hold several licenses covering
 * several application keys. Billable users come from the compatibility API after flushing its
 * cache, seat counts come from ApplicationRoleManager, and per-application limits come from
 * whichever license lists the requested key. getLicenseLimitDetails takes the largest limit across
 * all licensed applications, looks up that tier's lower bound in
 * JiraLicenseLimitDetails.LOWER_LICENSE_LIMITS, and returns details when the active user count
 * after a change falls below that bound.
 */
package de.priritor.userdeactivator.licenselimits;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraPlatformApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.userdeactivator.licenselimits.details.JiraLicenseLimitDetails;
import de.priritor.userdeactivator.licenselimits.details.LicenseCount;
import de.priritor.userdeactivator.licenselimits.details.LicenseLimitDetailException;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class JiraLicenseLimits implements LicenseLimits {
  private static final Logger log = LoggerFactory.getLogger(JiraLicenseLimits.class);
  private final AtlasCompatApiFactory atlasCompatApiFactory;
  private final ApplicationRoleManager applicationRoleManager;
  private final JiraLicenseManager jiraLicenseManager;

  @Inject
  public JiraLicenseLimits(
      AtlasCompatApiFactory atlasCompatApiFactory,
      @JiraImport ApplicationRoleManager applicationRoleManager,
      @JiraImport JiraLicenseManager jiraLicenseManager) {
    this.atlasCompatApiFactory = atlasCompatApiFactory;
    this.applicationRoleManager = applicationRoleManager;
    this.jiraLicenseManager = jiraLicenseManager;
  }

  @Override
  public boolean isDataCenter() {
    // Uses the first unexpired license in the collection's iteration order; with no licenses, or
    // only expired ones, the result is false.
    Collection<LicenseDetails> licenses = jiraLicenseManager.getLicenses();
    for (LicenseDetails licenseDetails : licenses) {
      if (!licenseDetails.isExpired()) {
        return licenseDetails.isDataCenter();
      }
    }

    return false;
  }

  @Override
  public int getTotalBillableUsers() {
    try {
      Optional<JiraPlatformApi> jiraPlatformApi = atlasCompatApiFactory.getJiraPlatformApi();
      // A missing platform API is reported as 0 billable users, the same as when the API call
      // fails.
      if (!jiraPlatformApi.isPresent()) {
        return 0;
      }
      // flush the internal cache to get the most accurate result
      jiraPlatformApi.get().flushBillableUsersCache();
      int totalBillableUsers = jiraPlatformApi.get().getTotalBillableUsers();
      return totalBillableUsers;
    } catch (AtlasCompatApiException e) {
      log.error("Could not retrieve totalBillableUsers for Jira", e);
    }
    return 0;
  }

  @Override
  public int getAvailableLicenses(String applicationKeyAsString) {
    ApplicationKey appKey = ApplicationKey.valueOf(applicationKeyAsString);
    // Unlike getLicenseCountDetails, this asks the role manager directly without checking that any
    // license lists the key.
    return applicationRoleManager.getRemainingSeats(appKey);
  }

  /**
   * Scans each license's application keys and builds the LicenseCount from the first license that
   * lists the requested key; the limit comes from that license, while used and available come from
   * the role manager.
   */
  @Override
  public Optional<LicenseCount> getLicenseCountDetails(String applicationKeyAsString) {
    ApplicationKey appKey = ApplicationKey.valueOf(applicationKeyAsString);
    Collection<LicenseDetails> licenses = jiraLicenseManager.getLicenses();
    for (LicenseDetails licenseDetails : licenses) {
      LicensedApplications applications = licenseDetails.getLicensedApplications();
      log.debug("Found active license of type: {}", licenseDetails.getDescription());
      for (ApplicationKey applicationKey : applications.getKeys()) {
        if (applicationKey.equals(appKey)) {
          int used = applicationRoleManager.getUserCount(applicationKey);
          int limit = applications.getUserLimit(applicationKey);
          int available = applicationRoleManager.getRemainingSeats(applicationKey);
          return Optional.of(new LicenseCount(applicationKey.toString(), limit, used, available));
        }
      }
    }
    // Empty when no license lists the key.
    return Optional.empty();
  }

  /**
   * Same search as getLicenseCountDetails but returns only the limit; used and available are
   * fetched solely for the debug log, and 0 means no license lists the key.
   */
  @Override
  public int getUserLimit(String applicationKeyAsString) {
    ApplicationKey appKey = ApplicationKey.valueOf(applicationKeyAsString);
    Collection<LicenseDetails> licenses = jiraLicenseManager.getLicenses();
    for (LicenseDetails licenseDetails : licenses) {
      LicensedApplications applications = licenseDetails.getLicensedApplications();
      log.debug("Found active license of type: {}", licenseDetails.getDescription());
      for (ApplicationKey applicationKey : applications.getKeys()) {
        if (applicationKey.equals(appKey)) {
          int used = applicationRoleManager.getUserCount(applicationKey);
          int limit = applications.getUserLimit(applicationKey);
          int available = applicationRoleManager.getRemainingSeats(applicationKey);
          log.debug(
              "Details for this license ({}): {} used, {} available, {} limit",
              applicationKey,
              used,
              available,
              limit);
          return limit;
        }
      }
    }
    return 0;
  }

  @Override
  public Optional<JiraLicenseLimitDetails> getLicenseLimitDetails(
      Integer activeUserCountBefore, Integer activeUserCountAfter)
      throws LicenseLimitDetailException {
    try {
      // check if the "threshold" was crossed for the current licensed
      Collection<ApplicationKey> allLicensedApplicationKeys =
          jiraLicenseManager.getAllLicensedApplicationKeys();
      // Starting at 0 means that with no licensed applications the maximum stays 0, which then
      // goes through the lookup below like any other value.
      int maximumNumberOfUsers = 0;
      // see what is the largest supported maximum # of users for all currently licensed
      // applications
      for (ApplicationKey appKey : allLicensedApplicationKeys) {
        log.debug("Found ApplicationKey: {}", appKey);
        // Each call rescans all licenses, so this loop costs one full scan per licensed key; for
        // example, limits of 250 and 500 give a maximum of 500.
        int userLimit = getUserLimit(appKey.toString());
        if (userLimit > maximumNumberOfUsers) maximumNumberOfUsers = userLimit;
      }
      log.debug("Maximum number of users as per license: {}", maximumNumberOfUsers);
      // The lookup needs an exact tier key; a maximum not listed in the map gives null.
      Integer minimumNumberOfUsers =
          JiraLicenseLimitDetails.LOWER_LICENSE_LIMITS.get(maximumNumberOfUsers);
      if (minimumNumberOfUsers == null) {
        // Above 50001 the lower bound is fixed at 50001; otherwise it is -1, which a non-negative
        // active count can never fall below, so no details are returned. For example, a maximum of
        // 60000 with no map entry gives 50001, and 49000 active users afterwards produces details.
        if (maximumNumberOfUsers > 50001) {
          minimumNumberOfUsers = 50001;
        } else {
          log.warn(
              "Maximum number of users for this license is {}. Cannot find lower limit and cannot construct license interval.",
              maximumNumberOfUsers);
          minimumNumberOfUsers = -1;
        }
      }
      log.debug(
          "Maximum number of users for current Jira license is {}. Minimum is {}.",
          maximumNumberOfUsers,
          minimumNumberOfUsers);

      // if the number of active users is lower than the minimum # of users for the licensed
      // license, report the details
      if (activeUserCountAfter < minimumNumberOfUsers) {
        return Optional.of(
            new JiraLicenseLimitDetails(
                minimumNumberOfUsers,
                maximumNumberOfUsers,
                activeUserCountBefore,
                activeUserCountAfter));
      } else {
        return Optional.empty();
      }

    } catch (Exception e) {
      throw new LicenseLimitDetailException("Exception while getting LicenseLimitDetails", e);
    }
  }
}
