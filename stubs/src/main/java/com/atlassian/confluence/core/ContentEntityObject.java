/* Stand-in for the Confluence host API: the base of Confluence content (pages, blog posts, comments, personal information, custom content). */
package com.atlassian.confluence.core;

public abstract class ContentEntityObject {
    private final long id;
    /**
     * Fixed at construction; Confluence's ContentEntityObject also offers setTitle, which this
     * stub lacks.
     */
    private final String title;
    private volatile BodyContent bodyContent;

    protected ContentEntityObject(long id, String title, BodyContent bodyContent) {
        this.id = id;
        this.title = title;
        this.bodyContent = bodyContent == null ? new BodyContent("", BodyType.XHTML) : bodyContent;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public BodyContent getBodyContent() {
        return bodyContent;
    }

    public void setBodyContent(BodyContent bodyContent) {
        this.bodyContent = bodyContent;
    }

    public BodyType getDefaultBodyType() {
        return BodyType.XHTML;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + title + "]";
    }
}
