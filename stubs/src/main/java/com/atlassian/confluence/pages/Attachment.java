/* Stand-in for the Confluence host API: a file attached to content. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/**
 * Unlike Confluence's Attachment, this stub has no getters for version, media type, version
 * comment or file size.
 */
public class Attachment {
    private int version;
    private String mediaType;
    private String fileName;
    private String versionComment;
    private long fileSize;
    private ContentEntityObject container;

    public void setVersion(int version) {
        this.version = version;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    @Override
    public String toString() {
        return fileName + " v" + version + (versionComment == null ? "" : " (" + versionComment + ")");
    }
}
