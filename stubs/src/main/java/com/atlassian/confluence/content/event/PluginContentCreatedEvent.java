/* Stand-in for the Confluence host API: published after plugin-defined (custom) content was created. */
package com.atlassian.confluence.content.event;

import com.atlassian.confluence.content.CustomContentEntityObject;

import java.util.EventObject;

public class PluginContentCreatedEvent extends EventObject {
    private final CustomContentEntityObject content;

    public PluginContentCreatedEvent(Object source, CustomContentEntityObject content) {
        super(source);
        this.content = content;
    }

    public CustomContentEntityObject getContent() {
        return content;
    }
}
