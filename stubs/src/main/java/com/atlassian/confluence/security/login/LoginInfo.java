/* Stand-in for the Confluence host API: what Confluence knows about a user's logins. */
package com.atlassian.confluence.security.login;

import java.util.Date;

public class LoginInfo {
    private final Date lastSuccessfulLoginDate;

    public LoginInfo(Date lastSuccessfulLoginDate) {
        this.lastSuccessfulLoginDate = lastSuccessfulLoginDate;
    }

    /** Null when no successful login is recorded. */
    public Date getLastSuccessfulLoginDate() {
        return lastSuccessfulLoginDate;
    }
}
