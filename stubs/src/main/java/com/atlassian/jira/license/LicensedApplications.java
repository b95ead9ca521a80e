/* Stand-in for the Jira host API: the applications and user limits of a Jira product licence. */
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;

import java.util.Set;

public interface LicensedApplications {
    Set<ApplicationKey> getKeys();

    /** The user limit, -1 for unlimited, 0 when the licence does not cover the application. */
    int getUserLimit(ApplicationKey key);
}
