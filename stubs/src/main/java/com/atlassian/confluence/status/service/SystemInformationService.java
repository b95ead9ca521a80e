/* Stand-in for the Confluence host API: the system information service. */
package com.atlassian.confluence.status.service;

public interface SystemInformationService {
    DatabaseInfo getDatabaseInfo();

    SystemProperties getSystemProperties();
}
