/* Stand-in for the Jira host API: Jira's own product licences (not the plugin's licence). */
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;

import java.util.Collection;
import java.util.Set;

public interface JiraLicenseManager {
    Collection<LicenseDetails> getLicenses();

    Set<ApplicationKey> getAllLicensedApplicationKeys();
}
