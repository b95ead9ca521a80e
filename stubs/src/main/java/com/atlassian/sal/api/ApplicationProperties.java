/* Stand-in for the host's SAL API: the host application's base URL, name, version and platform id. */
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);

    String getDisplayName();

    String getVersion();

    /** jira, conf, bitbucket or bamboo */
    String getPlatformId();
}
