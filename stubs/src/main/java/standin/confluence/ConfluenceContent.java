/*
 * Stand-in for the Confluence host: Confluence's own content and settings, held in memory and
 * loaded from the raw JSON node standin.HostData.confluence. Users, groups, memberships and the
 * "conf" application's access groups stay in HostData itself.
 *
 * Shape of HostData.confluence (every member optional; user names refer to HostData users):
 * {
 *   "unlicensedAuthenticatedAccess": false,      // may users without a seat use Confluence?
 *   "profileGroups": {"personal": ["phone", "im", "website"],           // user profile fields
 *                     "business": ["position", "department", "location"]},
 *   "userDetails": {"alice": {"phone": "+49 1234", "position": "Editor"}},
 *   "contentProperties": {"alice": {"someKey": "value"}},   // on the user's personal information
 *   "lastLogins": {"alice": 1700000000000},                 // last successful login, epoch ms
 *   "spaces": [{
 *     "key": "DEV", "name": "Development",
 *     "permissions": {                                      // space permission -> holders
 *       "VIEWSPACE": {"groups": ["confluence-users"], "users": []},
 *       "SETSPACEPERMISSIONS": {"groups": [], "users": ["alice"]}},
 *     "watchers": ["bob"],                                  // watch the whole space
 *     "blogWatchers": ["carol"]                             // watch the space's blog
 *   }],
 *   "pages": [{
 *     "id": 1001, "type": "page",                           // "page" or "blogpost"
 *     "space": "DEV", "title": "Welcome", "creator": "alice",
 *     "body": "<p>Hi <ac:link><ri:user ri:username=\"bob\"/></ac:link></p>",   // storage format
 *     "watchers": ["carol"],
 *     "viewRestrictions": {"groups": [], "users": ["alice"]}  // if non-empty: only these may view
 *   }],
 *   "comments": [{"id": 2001, "page": 1001, "creator": "bob", "body": "<p>Thanks</p>", "watchers": []}]
 * }
 * Global permissions come from HostData: SYSTEMADMINISTRATOR = sysadminGroups,
 * ADMINISTRATECONFLUENCE = adminGroups, USECONFLUENCE = the groups of the application "conf".
 */
package standin.confluence;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.PersonalInformation;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import standin.HostData;

public class ConfluenceContent {
    /** Holders of a permission or restriction. */
    public static final class Grant {
        public final List<String> groups = new ArrayList<>();
        public final List<String> users = new ArrayList<>();

        boolean isEmpty() {
            return groups.isEmpty() && users.isEmpty();
        }

        boolean includes(HostData data, String userName) {
            return users.stream().anyMatch(u -> ConfluenceUsers.sameName(u, userName)) || data.isMemberOfAny(userName, groups);
        }
    }

    public static final class SpaceEntry {
        public final Space space;
        public final Map<String, Grant> permissions = new LinkedHashMap<>();
        public final List<String> watchers = new ArrayList<>();
        public final List<String> blogWatchers = new ArrayList<>();

        SpaceEntry(Space space) {
            this.space = space;
        }
    }

    final HostData data;
    boolean unlicensedAuthenticatedAccess;
    final Map<String, List<String>> profileGroups = new LinkedHashMap<>();
    final Map<String, SpaceEntry> spaces = new LinkedHashMap<>();
    final Map<Long, AbstractPage> pages = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final Map<Long, List<String>> contentWatchers = new LinkedHashMap<>();
    final Map<Long, Grant> viewRestrictions = new LinkedHashMap<>();
    /** user key -> profile field -> value */
    final Map<String, Map<String, String>> userDetails = new LinkedHashMap<>();
    /** user key -> last successful login (epoch ms) */
    final Map<String, Long> lastLogins = new LinkedHashMap<>();
    /** user key -> personal information */
    final Map<String, PersonalInformation> personalInformation = new LinkedHashMap<>();
    /** content id -> property -> value */
    final Map<Long, Map<String, String>> contentProperties = new LinkedHashMap<>();
    /** content id -> attachments (latest versions) */
    final Map<Long, List<Attachment>> attachments = new LinkedHashMap<>();
    /** user key -> assigned profile picture */
    final Map<String, Attachment> profilePictures = new LinkedHashMap<>();
    private final AtomicLong nextId = new AtomicLong(100000);

    public ConfluenceContent(HostData data) {
        this.data = data;
        load(data.confluence);
    }

    long nextId() {
        return nextId.getAndIncrement();
    }

    private void seenId(long id) {
        nextId.accumulateAndGet(id + 1, Math::max);
    }

    private void load(JsonNode root) {
        if (root == null || root.isNull()) {
            root = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.objectNode();
        }
        unlicensedAuthenticatedAccess = root.path("unlicensedAuthenticatedAccess").asBoolean(false);
        if (root.has("profileGroups")) {
            root.get("profileGroups").fields().forEachRemaining(e -> profileGroups.put(e.getKey(), strings(e.getValue())));
        } else {
            // Confluence's built-in profile fields.
            profileGroups.put("personal", List.of("phone", "im", "website"));
            profileGroups.put("business", List.of("position", "department", "location"));
        }
        byUser(root.path("userDetails"), (key, node) -> userDetails.put(key, stringMap(node)));
        byUser(root.path("lastLogins"), (key, node) -> lastLogins.put(key, node.asLong()));
        byUser(root.path("contentProperties"), (key, node) -> {
            PersonalInformation pi = new PersonalInformation(nextId(), new com.atlassian.sal.api.user.UserKey(key));
            personalInformation.put(key, pi);
            contentProperties.put(pi.getId(), stringMap(node));
        });
        for (JsonNode s : root.path("spaces")) {
            SpaceEntry entry = new SpaceEntry(new Space(s.path("key").asText(), s.path("name").asText(s.path("key").asText())));
            s.path("permissions").fields().forEachRemaining(e -> entry.permissions.put(e.getKey(), grant(e.getValue())));
            entry.watchers.addAll(strings(s.path("watchers")));
            entry.blogWatchers.addAll(strings(s.path("blogWatchers")));
            spaces.put(entry.space.getKey(), entry);
        }
        for (JsonNode p : root.path("pages")) {
            long id = p.path("id").asLong();
            seenId(id);
            SpaceEntry space = spaces.get(p.path("space").asText());
            if (space == null) {
                throw new IllegalArgumentException("Confluence page " + id + " names the unknown space " + p.path("space").asText());
            }
            BodyContent body = new BodyContent(p.path("body").asText(""), BodyType.XHTML);
            String creator = p.path("creator").asText(null);
            AbstractPage page = "blogpost".equals(p.path("type").asText("page"))
                    ? new BlogPost(id, p.path("title").asText(), body, space.space, creator)
                    : new Page(id, p.path("title").asText(), body, space.space, creator);
            pages.put(id, page);
            contentWatchers.put(id, new ArrayList<>(strings(p.path("watchers"))));
            if (p.has("viewRestrictions")) {
                viewRestrictions.put(id, grant(p.get("viewRestrictions")));
            }
        }
        for (JsonNode c : root.path("comments")) {
            long id = c.path("id").asLong();
            seenId(id);
            AbstractPage container = pages.get(c.path("page").asLong());
            if (container == null) {
                throw new IllegalArgumentException("Confluence comment " + id + " names the unknown page " + c.path("page").asText());
            }
            comments.put(id, new Comment(id, new BodyContent(c.path("body").asText(""), BodyType.XHTML), container, c.path("creator").asText(null)));
            contentWatchers.put(id, new ArrayList<>(strings(c.path("watchers"))));
        }
    }

    private void byUser(JsonNode node, java.util.function.BiConsumer<String, JsonNode> action) {
        node.fields().forEachRemaining(e -> {
            HostData.User user = data.user(e.getKey())
                    .orElseThrow(() -> new IllegalArgumentException("Confluence data names the unknown user " + e.getKey()));
            action.accept(user.getKey(), e.getValue());
        });
    }

    private static Grant grant(JsonNode node) {
        Grant grant = new Grant();
        grant.groups.addAll(strings(node.path("groups")));
        grant.users.addAll(strings(node.path("users")));
        return grant;
    }

    private static List<String> strings(JsonNode node) {
        List<String> result = new ArrayList<>();
        for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
            result.add(it.next().asText());
        }
        return result;
    }

    private static Map<String, String> stringMap(JsonNode node) {
        Map<String, String> result = new LinkedHashMap<>();
        node.fields().forEachRemaining(e -> result.put(e.getKey(), e.getValue().asText()));
        return result;
    }

    /** The page, blog post, comment or personal information with this id, or null. */
    synchronized ContentEntityObject content(long id) {
        if (pages.containsKey(id)) {
            return pages.get(id);
        }
        if (comments.containsKey(id)) {
            return comments.get(id);
        }
        return personalInformation.values().stream().filter(pi -> pi.getId() == id).findFirst().orElse(null);
    }

    synchronized SpaceEntry space(Space space) {
        return space == null ? null : spaces.get(space.getKey());
    }
}
