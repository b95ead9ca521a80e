/* Stand-in for the Universal Plugin Manager (UPM) host API: the kind of a plugin licence. */
package com.atlassian.upm.api.license.entity;

/**
 * UPM's LicenseType also has COMMUNITY, OPEN_SOURCE, STARTER and others, which this stub lacks.
 */
public enum LicenseType {
    COMMERCIAL,
    ACADEMIC,
    DEVELOPER
}
