/* Stand-in for the Universal Plugin Manager (UPM) host API: an installed plugin licence. */
package com.atlassian.upm.api.license.entity;

import io.atlassian.fugue.Option;

import java.time.ZonedDateTime;
import java.util.Optional;

public interface PluginLicense {

    LicenseType getLicenseType();

    /** The licensed user count; none for an unlimited licence. */
    Option<Integer> getEdition();

    Optional<ZonedDateTime> getMaintenanceExpiryZonedDate();

    Option<String> getSupportEntitlementNumber();

    boolean isEvaluation();

    /** True if the licence has no error (in particular, it is not expired). */
    boolean isValid();

    /** What makes the licence invalid; none for a valid licence. */
    Option<LicenseError> getError();
}
