/* Stand-in for the host mail API (atlassian-mail): one outgoing message. */
package com.atlassian.mail;

/**
 * This stub has no cc, bcc or reply-to, which atlassian-mail's Email also carries.
 */
public class Email {
    private final String to;
    private String from;
    private String subject;
    private String body;
    private String mimeType = "text/plain";

    public Email(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public Email setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public Email setBody(String body) {
        this.body = body;
        return this;
    }

    public String getBody() {
        return body;
    }

    public Email setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }
}
