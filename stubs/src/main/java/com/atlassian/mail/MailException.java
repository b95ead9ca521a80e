/* Stand-in for the host mail API (atlassian-mail): a failed send. */
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(String message) {
        super(message);
    }

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
