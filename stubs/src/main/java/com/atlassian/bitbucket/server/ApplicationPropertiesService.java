/* Stand-in for the Bitbucket API: the properties of the Bitbucket instance (its database connection). */
package com.atlassian.bitbucket.server;

public interface ApplicationPropertiesService {
    String getJdbcDriver();

    String getJdbcDriverVersion();

    String getJdbcUrl();
}
