/* Stand-in for the Confluence host API: the attachment store. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface AttachmentManager {
    /** The latest version of each attachment of the content. */
    List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content);

    /** Stores the attachment (on its container) with the data read from the stream. */
    void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException;

    void removeAttachmentFromServer(Attachment attachment);
}
