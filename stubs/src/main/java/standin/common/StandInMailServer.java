/*
 * Stand-in for the host's mail server (MailServerManager, SMTPMailServer): writes each message as
 * a text file into the host's outbox folder and logs it.
 */
package standin.common;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInMailServer implements MailServerManager, SMTPMailServer {
    private static final Logger log = LoggerFactory.getLogger("standin.mail");

    private final Path outbox;
    private final AtomicInteger counter = new AtomicInteger();

    public StandInMailServer(Path outbox) {
        this.outbox = outbox;
    }

    @Override
    public SMTPMailServer getDefaultSMTPMailServer() {
        return this;
    }

    @Override
    public void send(Email email) throws MailException {
        if (email.getTo() == null || email.getTo().isBlank()) {
            throw new MailException("The message has no recipient", null);
        }
        StringBuilder text = new StringBuilder();
        if (email.getFrom() != null) {
            text.append("From: ").append(email.getFrom()).append('\n');
        }
        text.append("To: ").append(email.getTo()).append('\n')
                .append("Subject: ").append(email.getSubject() == null ? "" : email.getSubject()).append('\n')
                .append("Date: ").append(ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME)).append('\n')
                .append("Content-Type: ").append(email.getMimeType() == null ? "text/plain" : email.getMimeType())
                .append("; charset=UTF-8\n\n")
                .append(email.getBody() == null ? "" : email.getBody()).append('\n');
        // No SMTP connection is made: the message only lands as a .eml file in the outbox, unlike
        // the host's SMTP server, which delivers it to the recipients.
        Path file = outbox.resolve(String.format("%d-%04d.eml", System.currentTimeMillis(), counter.incrementAndGet()));
        try {
            Files.createDirectories(outbox);
            Files.writeString(file, text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new MailException("Cannot write " + file, e);
        }
        log.info("MAIL SENT to={} subject={} file={}", email.getTo(), email.getSubject(), file);
    }
}
