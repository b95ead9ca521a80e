/* Stand-in for the Confluence host API: string properties stored on content. */
package com.atlassian.confluence.core;

public interface ContentPropertyManager {
    /** The stored value, or null. */
    String getStringProperty(ContentEntityObject content, String key);

    void setStringProperty(ContentEntityObject content, String key, String value);

    void removeProperty(ContentEntityObject content, String key);
}
