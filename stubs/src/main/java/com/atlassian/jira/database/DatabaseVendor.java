/* Stand-in for the Jira host API: the vendor of Jira's database (the stand-in host runs on H2). */
package com.atlassian.jira.database;

public enum DatabaseVendor {
    H2("H2");

    private final String humanReadableName;

    DatabaseVendor(String humanReadableName) {
        this.humanReadableName = humanReadableName;
    }

    public String getHumanReadableName() {
        return humanReadableName;
    }
}
