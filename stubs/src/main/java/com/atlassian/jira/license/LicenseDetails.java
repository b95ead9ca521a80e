/* Stand-in for the Jira host API: one installed Jira product licence. */
package com.atlassian.jira.license;

public interface LicenseDetails {
    boolean isExpired();

    boolean isDataCenter();

    String getDescription();

    LicensedApplications getLicensedApplications();
}
