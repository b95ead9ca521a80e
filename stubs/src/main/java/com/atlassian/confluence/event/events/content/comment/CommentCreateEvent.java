/* Stand-in for the Confluence host API: published after a comment was added. */
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

import java.util.EventObject;

public class CommentCreateEvent extends EventObject {
    private final Comment comment;

    public CommentCreateEvent(Object source, Comment comment) {
        super(source);
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
