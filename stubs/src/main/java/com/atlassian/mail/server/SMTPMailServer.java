/* Stand-in for the host mail API (atlassian-mail): an outgoing mail server. */
package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

public interface SMTPMailServer {
    void send(Email email) throws MailException;
}
