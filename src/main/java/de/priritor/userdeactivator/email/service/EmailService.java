/*
 * Sends one HTML email per call. It checks the address, then looks up the default SMTP server and
 * builds an Email with the trimmed address, the subject and the body, marked as text/html. It then
 * hands the Email to the server. Each failure path ends in a log entry and a false result, so
 * callers only need to check the boolean.
 */
package de.priritor.userdeactivator.email.service;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends HTML emails through the host's default outgoing (SMTP) mail server.
 */
@Named
public class EmailService {
    private static final Logger log = LoggerFactory.getLogger(EmailService.class);
    private static final String MIME_TYPE_HTML = "text/html";

    private final MailServerManager mailServerManager;

    @Inject
    public EmailService(@ComponentImport MailServerManager mailServerManager) {
        this.mailServerManager = mailServerManager;
    }

    /**
     * Sends one HTML email. Nothing is thrown: a blank address, a missing mail server or a failed
     * send is logged and answered with false.
     */
    public boolean sendHtmlEmail(String subject, String htmlBody, String toAddress) {
        // A null, empty or whitespace-only address such as "  " stops here, before the mail server
        // is looked up.
        if (toAddress == null || toAddress.trim().isEmpty()) {
            log.warn("Not sending email \"{}\": no recipient address", subject);
            return false;
        }

        // Looked up on every call rather than held in a field; null means no default SMTP server
        // is set.
        SMTPMailServer mailServer = mailServerManager.getDefaultSMTPMailServer();
        if (mailServer == null) {
            log.error("Not sending email \"{}\" to {}: no default SMTP mail server is configured", subject, toAddress);
            return false;
        }

        Email email = new Email(toAddress.trim());
        email.setSubject(subject);
        email.setBody(htmlBody);
        email.setMimeType(MIME_TYPE_HTML);

        try {
            mailServer.send(email);
            log.debug("Sent email \"{}\" to {}", subject, toAddress);
            return true;
        } catch (MailException | RuntimeException e) {
            log.error("Could not send email \"{}\" to {}", subject, toAddress, e);
            return false;
        }
    }
}
