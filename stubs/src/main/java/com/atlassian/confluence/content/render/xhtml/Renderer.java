/* Stand-in for the Confluence host API: renders storage format to view HTML. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

public interface Renderer {
    String render(String storageFormat, ConversionContext context);

    /** Renders the content's body. */
    String render(ContentEntityObject content, ConversionContext context);
}
