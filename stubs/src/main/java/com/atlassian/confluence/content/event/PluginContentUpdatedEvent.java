/* Stand-in for the Confluence host API: published after plugin-defined (custom) content was changed; content is the current version, old and new the two versions compared. */
package com.atlassian.confluence.content.event;

import com.atlassian.confluence.content.CustomContentEntityObject;

import java.util.EventObject;

public class PluginContentUpdatedEvent extends EventObject {
    private final CustomContentEntityObject content;
    private final CustomContentEntityObject oldContent;
    private final CustomContentEntityObject newContent;

    public PluginContentUpdatedEvent(Object source, CustomContentEntityObject content, CustomContentEntityObject oldContent,
            CustomContentEntityObject newContent) {
        super(source);
        this.content = content;
        this.oldContent = oldContent;
        this.newContent = newContent;
    }

    public CustomContentEntityObject getContent() {
        return content;
    }

    public CustomContentEntityObject getOld() {
        return oldContent;
    }

    public CustomContentEntityObject getNew() {
        return newContent;
    }
}
