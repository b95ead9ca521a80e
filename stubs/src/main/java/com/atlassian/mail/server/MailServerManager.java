/* Stand-in for the host mail API (atlassian-mail): the host's configured mail servers. */
package com.atlassian.mail.server;

public interface MailServerManager {
    /** The default outgoing mail server, or null when none is configured. */
    SMTPMailServer getDefaultSMTPMailServer();
}
