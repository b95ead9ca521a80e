/* Stand-in for the Confluence host API: published after a comment was changed. */
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

import java.util.EventObject;

public class CommentUpdateEvent extends EventObject {
    private final Comment originalComment;
    private final Comment comment;

    public CommentUpdateEvent(Object source, Comment originalComment, Comment comment) {
        super(source);
        this.originalComment = originalComment;
        this.comment = comment;
    }

    public Comment getOriginalComment() {
        return originalComment;
    }

    public Comment getComment() {
        return comment;
    }
}
