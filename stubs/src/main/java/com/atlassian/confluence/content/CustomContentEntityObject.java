/* Stand-in for the Confluence host API: content of a plugin-defined type. */
package com.atlassian.confluence.content;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.ContentEntityObject;

public class CustomContentEntityObject extends ContentEntityObject {
    public CustomContentEntityObject(long id, String title, BodyContent body) {
        super(id, title, body);
    }
}
