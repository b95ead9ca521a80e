/* Stand-in for the Jira host API: an installed Jira application. */
package com.atlassian.application.api;

public interface Application {
    ApplicationKey getKey();

    /** The version of the installed application, e.g. "10.3.0". */
    String getVersion();
}
