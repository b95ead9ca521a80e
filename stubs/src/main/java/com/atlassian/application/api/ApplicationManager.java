/* Stand-in for the Jira host API: the manager of the installed Jira applications (Jira Software, Jira Service Management, ...). */
package com.atlassian.application.api;

import io.atlassian.fugue.Option;

public interface ApplicationManager {
    /** The installed application with this key, or none. */
    Option<Application> getApplication(ApplicationKey key);
}
