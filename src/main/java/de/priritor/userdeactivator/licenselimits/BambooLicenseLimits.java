/*
 * Answers every license query with a fixed value and reads nothing from Bamboo: zero billable
 * users and a zero user limit, not Data Center, -1 available licenses, and empty results for both
 * detail queries, whatever arguments are passed.
 */
package de.priritor.userdeactivator.licenselimits;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import de.priritor.userdeactivator.licenselimits.details.JiraLicenseLimitDetails;
import de.priritor.userdeactivator.licenselimits.details.LicenseCount;
import de.priritor.userdeactivator.licenselimits.details.LicenseLimitDetailException;

import java.util.Optional;

@BambooComponent
public class BambooLicenseLimits implements LicenseLimits {
  @Override
  public int getTotalBillableUsers() {
    return 0;
  }

  @Override
  public int getUserLimit(String applicationKey) {
    return 0;
  }

  @Override
  public boolean isDataCenter() {
    return false;
  }

  @Override
  public int getAvailableLicenses(String applicationKeyAsString) {
    // -1 matches what the Bitbucket variant returns for the same query.
    return -1;
  }

  @Override
  public Optional<JiraLicenseLimitDetails> getLicenseLimitDetails(
      Integer activeUserCountBefore, Integer activeUserCountAfter)
      throws LicenseLimitDetailException {
    return Optional.empty();
  }

  @Override
  public Optional<LicenseCount> getLicenseCountDetails(String applicationKeyAsString) {
    return Optional.empty();
  }
}
