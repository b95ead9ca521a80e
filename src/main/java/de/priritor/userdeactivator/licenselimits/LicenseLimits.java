package de.priritor.userdeactivator.licenselimits;

import de.priritor.userdeactivator.licenselimits.details.JiraLicenseLimitDetails;
import de.priritor.userdeactivator.licenselimits.details.LicenseCount;
import de.priritor.userdeactivator.licenselimits.details.LicenseLimitDetailException;

import java.util.Optional;

/**
 * Per-product view of license seats; implementations that lack a value return 0, -1 or an empty
 * Optional instead of throwing.
 */
public interface LicenseLimits {

  /**
   * Get the total number of consuming users.
   * 
   * In Jira this is the number of billable users.
   * 
   * @return the consumed users
   */
  int getTotalBillableUsers();

  /**
   * Implementations return Integer.MAX_VALUE for unlimited licenses where they detect them, and 0
   * when the limit is unknown.
   */
  int getUserLimit(String applicationKey);

  boolean isDataCenter();

  Optional<JiraLicenseLimitDetails> getLicenseLimitDetails(Integer activeUserCountBefore, Integer activeUserCountAfter) throws LicenseLimitDetailException;

  Optional<LicenseCount> getLicenseCountDetails(String applicationKeyAsString);

  /**
   * A negative value such as -1 from some implementations does not mean seats are overused.
   */
  int getAvailableLicenses(String applicationKeyAsString);
}
