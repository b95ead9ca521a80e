/* Stand-in for the Bitbucket API: published after a failed login. */
package com.atlassian.bitbucket.event.auth;

public class AuthenticationFailureEvent {
    private final String username;

    public AuthenticationFailureEvent(String username) {
        this.username = username;
    }

    /** The user name given at the login. */
    public String getUsername() {
        return username;
    }
}
