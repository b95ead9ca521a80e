/* Stand-in for the Universal Plugin Manager (UPM) host API: why an installed plugin licence is not valid. */
package com.atlassian.upm.api.license.entity;

/**
 * UPM's LicenseError also has TYPE_MISMATCH and EDITION_MISMATCH, which this stub lacks.
 */
public enum LicenseError {
    EXPIRED,
    USER_MISMATCH,
    VERSION_MISMATCH
}
