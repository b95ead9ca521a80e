/*
 * Answers license queries from Bitbucket's LicenseService: the clustering flag decides Data
 * Center, the service's licensed-user count is the billable total, and the license's maximum
 * number of users is the limit, with unlimited licenses reported as Integer.MAX_VALUE. Available
 * licenses are fixed at -1 and both detail queries return empty.
 */
package de.priritor.userdeactivator.licenselimits;

import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.userdeactivator.licenselimits.details.JiraLicenseLimitDetails;
import de.priritor.userdeactivator.licenselimits.details.LicenseCount;
import de.priritor.userdeactivator.licenselimits.details.LicenseLimitDetailException;

import jakarta.inject.Inject;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BitbucketComponent
public class BitBucketLicenseLimits implements LicenseLimits {

  private static final Logger log = LoggerFactory.getLogger(BitBucketLicenseLimits.class);
  private final LicenseService licenseService;

  @Inject
  public BitBucketLicenseLimits(@BitbucketImport LicenseService licenseService) {
    this.licenseService = licenseService;
  }

  @Override
  public boolean isDataCenter() {
    // A missing license throws NullPointerException here, whereas getUserLimit turns the same case
    // into 0.
    BitbucketServerLicense license = Objects.requireNonNull(licenseService.get());
    return license.isClusteringEnabled();
  }

  @Override
  public int getAvailableLicenses(String applicationKeyAsString) {
    return -1;
  }

  @Override
  public int getTotalBillableUsers() {
    int totalBillableUsers = licenseService.getLicensedUsersCount();
    log.debug("BitBucket getLicensedUsersCount/ countLicenseConsumingUsers: {}", totalBillableUsers);
    return totalBillableUsers;
  }

  @Override
  public int getUserLimit(String applicationKey) {
    // The application key is ignored; a null license or any exception while reading the license
    // yields 0.
    try {
      BitbucketServerLicense license = licenseService.get();
      if (license == null) {
        return 0;
      }
      // Reporting unlimited as Integer.MAX_VALUE keeps the result comparable with user counts
      // without a separate flag.
      return (license.isUnlimitedNumberOfUsers())
          ? Integer.MAX_VALUE
          : license.getMaximumNumberOfUsers();
    } catch (Exception e) {
      log.error("License not found or cannot be decrypted.", e);
      return 0;
    }
  }

  @Override
  public Optional<LicenseCount> getLicenseCountDetails(String applicationKeyAsString) {
    return Optional.empty();
  }

  @Override
  public Optional<JiraLicenseLimitDetails> getLicenseLimitDetails(
      Integer activeUserCountBefore, Integer activeUserCountAfter)
      throws LicenseLimitDetailException {
    return Optional.empty();
  }
}
