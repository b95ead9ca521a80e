package de.priritor.userdeactivator.servlet.filter.confluence;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserKey;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the users mentioned in Confluence storage-format XHTML. A mention is a user link,
 * {@code <ac:link><ri:user ri:username="..."/></ac:link>} or the same with {@code ri:userkey};
 * user keys are resolved to usernames. The text is scanned with patterns rather than parsed as XML,
 * because storage format uses undeclared namespaces and HTML entities.
 */
@ConfluenceComponent
public class LicenseOptimizerMentionsFinder {
    private static final Logger log = LoggerFactory.getLogger(LicenseOptimizerMentionsFinder.class);

    /**
     * Only ri:user elements inside an ac:link body count, so a bare ri:user outside a link is not
     * a mention.
     */
    private static final Pattern LINK = Pattern.compile("<ac:link\\b[^>]*>(.*?)</ac:link>", Pattern.DOTALL);
    /**
     * Group 1 is the raw attribute text, which can include the trailing slash of a self-closing
     * tag.
     */
    private static final Pattern USER = Pattern.compile("<ri:user\\b([^>]*)>", Pattern.DOTALL);
    /**
     * Double or single quotes are accepted, and only the group for the quote style used is set.
     */
    private static final Pattern USERNAME = Pattern.compile("\\bri:username\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern USERKEY = Pattern.compile("\\bri:userkey\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private final UserAccessor userAccessor;

    @Inject
    public LicenseOptimizerMentionsFinder(@ConfluenceImport UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /** Usernames of all users mentioned in the body, in order of first mention. */
    public Set<String> getMentionedUsernames(BodyContent bodyContent) {
        // The linked set keeps first-mention order and drops repeats, including a user named once
        // by key and once by username.
        final Set<String> usernames = new LinkedHashSet<>();
        for (Mention mention : findMentions(bodyOf(bodyContent))) {
            final String username = toUsername(mention);
            if (username != null) {
                usernames.add(username);
            }
        }
        return usernames;
    }

    /** Usernames mentioned in the new body that the old body did not mention. */
    public Set<String> getNewMentionedUsernames(BodyContent oldBodyContent, BodyContent newBodyContent) {
        final Set<String> usernames = getMentionedUsernames(newBodyContent);
        // Removal is by resolved username, so a user mentioned by key before and by username now
        // is not new.
        usernames.removeAll(getMentionedUsernames(oldBodyContent));
        return usernames;
    }

    private String toUsername(Mention mention) {
        // The username wins when both attributes are present; empty values count as absent.
        if (mention.username != null && !mention.username.isEmpty()) {
            return mention.username;
        }
        if (mention.userKey != null && !mention.userKey.isEmpty()) {
            // Each key mention is one user lookup; a key that no user has yields null and the
            // mention is dropped.
            final ConfluenceUser user = userAccessor.getUserByKey(new UserKey(mention.userKey));
            if (user != null) {
                return user.getName();
            }
            log.debug("Mentioned user key {} does not resolve to a user", mention.userKey);
        }
        return null;
    }

    private static String bodyOf(BodyContent bodyContent) {
        return bodyContent == null || bodyContent.getBody() == null ? "" : bodyContent.getBody();
    }

    /** The user mentions in a storage-format fragment. */
    static List<Mention> findMentions(String storageXhtml) {
        if (storageXhtml == null || storageXhtml.isEmpty()) {
            return Collections.emptyList();
        }
        final List<Mention> mentions = new ArrayList<>();
        final Matcher link = LINK.matcher(storageXhtml);
        while (link.find()) {
            final Matcher user = USER.matcher(link.group(1));
            while (user.find()) {
                final String attributes = user.group(1);
                mentions.add(new Mention(attribute(USERNAME, attributes), attribute(USERKEY, attributes)));
            }
        }
        return mentions;
    }

    /** Whether the fragment mentions the user with this username or user key. */
    static boolean mentions(String storageXhtml, String username, String userKey) {
        for (Mention mention : findMentions(storageXhtml)) {
            // Raw attribute values are compared without resolving keys and case-sensitively, so
            // "Bob" does not match "bob".
            if ((username != null && username.equals(mention.username))
                    || (userKey != null && userKey.equals(mention.userKey))) {
                return true;
            }
        }
        return false;
    }

    private static String attribute(Pattern pattern, String attributes) {
        final Matcher m = pattern.matcher(attributes);
        if (!m.find()) {
            return null;
        }
        // Exactly one group matched, depending on the quote style.
        return unescape(m.group(1) != null ? m.group(1) : m.group(2));
    }

    private static String unescape(String value) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** One mention: the username or the user key it names (either may be null). */
    static final class Mention {
        final String username;
        final String userKey;

        Mention(String username, String userKey) {
            this.username = username;
            this.userKey = userKey;
        }
    }
}
