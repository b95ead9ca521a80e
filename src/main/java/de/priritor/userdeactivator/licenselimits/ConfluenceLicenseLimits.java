/*
 * Answers license queries for Confluence by combining the product license, looked up through SAL's
 * LicenseHandler by the Confluence namespace, with UserAccessor's count of license-consuming
 * users. The limit is the license's number of users, or Integer.MAX_VALUE when unlimited, and
 * available seats are that limit minus the consuming users. Application key arguments are either
 * ignored or only passed through, never used for the lookup, and the Jira-specific detail query
 * returns empty.
 */
package de.priritor.userdeactivator.licenselimits;

import com.atlassian.confluence.license.exception.LicenseException;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.extras.api.Product;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.ProductLicense;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;

import de.priritor.userdeactivator.licenselimits.details.JiraLicenseLimitDetails;
import de.priritor.userdeactivator.licenselimits.details.LicenseCount;
import de.priritor.userdeactivator.licenselimits.details.LicenseLimitDetailException;

import jakarta.inject.Inject;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
public class ConfluenceLicenseLimits implements LicenseLimits {

  private static final Logger log = LoggerFactory.getLogger(ConfluenceLicenseLimits.class);

  private final UserAccessor defaultUserAccessor;
  private final LicenseHandler licenseHandler;

  @Inject
  public ConfluenceLicenseLimits(
      @ConfluenceImport UserAccessor defaultUserAccessor,
      @ConfluenceImport LicenseHandler licenseHandler) {
    this.defaultUserAccessor = defaultUserAccessor;
    this.licenseHandler = licenseHandler;
  }

  /**
   * Shared by isDataCenter, getAvailableLicenses, getLicenseCountDetails and getUserLimit; the
   * IllegalStateException for a missing license is not a LicenseException, so the catch blocks
   * below let it propagate.
   */
  private SingleProductLicenseDetailsView getLicense() {
    SingleProductLicenseDetailsView license =
        licenseHandler.getProductLicenseDetails(Product.CONFLUENCE.getNamespace());
    if (license == null) {
      throw new IllegalStateException("Missing license for " + Product.CONFLUENCE.getNamespace());
    }
    return license;
  }

  @Override
  public boolean isDataCenter() {
    SingleProductLicenseDetailsView license = getLicense();
    return (license.isDataCenter());
  }

  @Override
  public int getTotalBillableUsers() {
    return defaultUserAccessor.countLicenseConsumingUsers();
  }

  @Override
  public int getAvailableLicenses(String applicationKeyAsString) {
    ProductLicense license = getLicense();
    int limit = (license.isUnlimitedNumberOfUsers()) ? Integer.MAX_VALUE : license.getNumberOfUsers();
    int used = defaultUserAccessor.countLicenseConsumingUsers();
    // May go negative when more users consume licenses than allowed, for example a limit of 100
    // with 105 used gives -5; an unlimited license gives Integer.MAX_VALUE minus the count.
    return limit - used;
  }

  @Override
  public Optional<LicenseCount> getLicenseCountDetails(String applicationKeyAsString) {
    try {
      ProductLicense license = getLicense();
      int limit = (license.isUnlimitedNumberOfUsers()) ? Integer.MAX_VALUE : license.getNumberOfUsers();
      int used = defaultUserAccessor.countLicenseConsumingUsers();
      int available = limit - used;
      log.info("Confluence license for {} users, {} of it used, {} available.", limit, used, available);
      // The caller's key string is stored as given, alongside limit, used and available from the
      // same calculation as getAvailableLicenses.
      return Optional.of(new LicenseCount(applicationKeyAsString, limit, used, available));
    } catch (LicenseException e) {
      log.error("License not found or cannot be decrypted.", e);
    }
    return Optional.empty();
  }

  @Override
  public int getUserLimit(String applicationKey) {
    try {
      ProductLicense license = getLicense();
      return (license.isUnlimitedNumberOfUsers())
          ? Integer.MAX_VALUE
          : license.getNumberOfUsers();
    } catch (LicenseException e) {
      log.error("License not found or cannot be decrypted.", e);
    }
    // 0 is what callers get for an unreadable license, unlike Integer.MAX_VALUE for an unlimited
    // one.
    return 0;
  }

  @Override
  public Optional<JiraLicenseLimitDetails> getLicenseLimitDetails(
      Integer activeUserCountBefore, Integer activeUserCountAfter)
      throws LicenseLimitDetailException {
    return Optional.empty();
  }
}
