/* Stand-in for the Jira host API: access to facts about Jira's database. */
package com.atlassian.jira.database;

public interface DatabaseAccessor {
    DatabaseVendor getDatabaseVendor();

    String getVersion();
}
