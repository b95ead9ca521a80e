/*
 * Stand-in for a licence installed in the Universal Plugin Manager; tests build one and hand it
 * to StandInPluginLicenseManager.installLicenseForTest. Expired once expiryDate has passed.
 */
package standin.upm;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

import java.time.ZonedDateTime;
import java.util.Optional;

public class TestPluginLicense implements PluginLicense {

    private final LicenseType licenseType;
    private final Integer edition;
    private final boolean evaluation;
    private final ZonedDateTime expiryDate;
    private final ZonedDateTime maintenanceExpiryDate;
    private final String supportEntitlementNumber;
    private final LicenseError error;

    /**
     * @param edition                  licensed user count, null for unlimited
     * @param expiryDate               end of the licence, null for none
     * @param maintenanceExpiryDate    end of maintenance, null for none
     * @param supportEntitlementNumber null for none
     * @param error                    an error the licence has regardless of dates, null for none
     */
    public TestPluginLicense(LicenseType licenseType, Integer edition, boolean evaluation, ZonedDateTime expiryDate,
                             ZonedDateTime maintenanceExpiryDate, String supportEntitlementNumber, LicenseError error) {
        this.licenseType = licenseType;
        this.edition = edition;
        this.evaluation = evaluation;
        this.expiryDate = expiryDate;
        this.maintenanceExpiryDate = maintenanceExpiryDate;
        this.supportEntitlementNumber = supportEntitlementNumber;
        this.error = error;
    }

    @Override
    public LicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    public Option<Integer> getEdition() {
        return Option.option(edition);
    }

    @Override
    public Optional<ZonedDateTime> getMaintenanceExpiryZonedDate() {
        return Optional.ofNullable(maintenanceExpiryDate);
    }

    @Override
    public Option<String> getSupportEntitlementNumber() {
        return Option.option(supportEntitlementNumber);
    }

    @Override
    public boolean isEvaluation() {
        return evaluation;
    }

    @Override
    public boolean isValid() {
        return !getError().isDefined();
    }

    @Override
    public Option<LicenseError> getError() {
        if (error != null) {
            return Option.some(error);
        }
        // Only expiryDate can raise an error here. Edition and maintenance end never do, whereas
        // UPM can also report user or version mismatches.
        if (expiryDate != null && !expiryDate.isAfter(ZonedDateTime.now())) {
            return Option.some(LicenseError.EXPIRED);
        }
        return Option.none();
    }
}
