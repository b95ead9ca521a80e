/* Stand-in for the Confluence host API: published after a failed login. */
package com.atlassian.confluence.event.events.security;


import java.util.EventObject;

public class LoginFailedEvent extends EventObject {
    private final String username;

    public LoginFailedEvent(Object source, String username) {
        super(source);
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
