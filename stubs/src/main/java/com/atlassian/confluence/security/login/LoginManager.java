/* Stand-in for the Confluence host API: Confluence's login records. */
package com.atlassian.confluence.security.login;

public interface LoginManager {
    /** The user's login record, or null for an unknown user. */
    LoginInfo getLoginInfo(String userName);
}
