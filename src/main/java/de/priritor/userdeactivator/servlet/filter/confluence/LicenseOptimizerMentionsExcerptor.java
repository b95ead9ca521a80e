package de.priritor.userdeactivator.servlet.filter.confluence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cuts the excerpt for a mention notification out of a page: the storage-format paragraph that
 * mentions the recipient.
 */
@ConfluenceComponent
public class LicenseOptimizerMentionsExcerptor {
    /**
     * The lazy .*? stops each match at the nearest </p>, and DOTALL lets a paragraph span line
     * breaks.
     */
    private static final Pattern PARAGRAPH = Pattern.compile("<p\\b[^>]*>.*?</p>", Pattern.DOTALL);

    /**
     * The first paragraph ({@code <p>...</p>}, storage format) of the content that mentions the
     * recipient by username or user key; "" when there is none.
     */
    public String getExcerpt(ContentEntityObject content, ConfluenceUser recipient) {
        // With no content, recipient or body there is nothing to search, so the excerpt is empty
        // rather than an error.
        if (content == null || recipient == null || content.getBodyContent() == null
                || content.getBodyContent().getBody() == null) {
            return "";
        }
        final String username = recipient.getName();
        final String userKey = recipient.getKey() == null ? null : recipient.getKey().getStringValue();
        final Matcher paragraph = PARAGRAPH.matcher(content.getBodyContent().getBody());
        // Paragraphs are checked in document order, and the first one that mentions the recipient
        // wins.
        while (paragraph.find()) {
            // A paragraph counts if it names the recipient by username or by user key, under the
            // finder's matching rules.
            if (LicenseOptimizerMentionsFinder.mentions(paragraph.group(), username, userKey)) {
                return paragraph.group();
            }
        }
        return "";
    }
}
