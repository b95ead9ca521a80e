/* Stand-in for the Confluence host API: the search indexer. */
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ConfluenceIndexer {
    void index(ContentEntityObject content);
}
