/* Stand-in for the Confluence host API: the context a storage-format body is rendered in. */
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {
}
