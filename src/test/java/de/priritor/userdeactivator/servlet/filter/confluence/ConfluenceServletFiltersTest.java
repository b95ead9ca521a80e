package de.priritor.userdeactivator.servlet.filter.confluence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.RunningHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plugin's servlet filters, its release-notes servlet and its mention listener on the Confluence stand-in. */
class ConfluenceServletFiltersTest {
    /**
     * Access group named in the configuration; membership in it is what these tests count as
     * holding a licence.
     */
    private static final String USERS = "confluence-users";
    /**
     * User attribute whose presence, together with USERS membership, marks a temporary licence
     * rather than a lasting one.
     */
    private static final String EXPIRY = "ATTR_LIC_OPTIMIZER_TEMPORARY_LICENSE_EXPIRY";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static RunningHost confluence;

    @BeforeAll
    static void start() throws Exception {
        confluence = new RunningHost("confluence");
        // Reads the whole current configuration, so the PUT below sends everything back unchanged
        // except licenseOptimizerConfiguration, which putObject replaces.
        ObjectNode config = (ObjectNode) MAPPER.readTree(confluence.get(confluence.rest("/reconfigure/config/x"), "admin").body());
        ObjectNode lo = config.putObject("licenseOptimizerConfiguration");
        lo.put("conf_active", true);
        lo.putArray("conf_optimizedUsersGroups").add("optimized-users");
        lo.put("conf_accessGroup", USERS);
        lo.put("conf_licenseBuffer", 0);
        // Checked here so that a rejected configuration fails setup at once, rather than every
        // test failing later for an unclear reason.
        assertEquals(200, confluence.send("PUT", confluence.rest("/reconfigure/config/x"), "admin", config.toString()).statusCode());
    }

    @AfterAll
    static void stop() {
        confluence.close();
    }

    @BeforeEach
    void carolIsUnlicensed() {
        // Also called in the middle of the licence test, so each of its checks starts from an
        // unlicensed carol; ifPresent skips the attribute step when carol is not in the data.
        confluence.host.data.removeMembership("carol", USERS);
        confluence.host.data.user("carol").ifPresent(carol -> confluence.host.data.removeAttribute(carol, EXPIRY));
    }

    /**
     * The password sent is the user name itself, unlike RunningHost.send, which looks up the
     * stored password. A null referer sends no Referer header; otherwise the path is appended to
     * the base URL.
     */
    private static HttpResponse<String> send(HttpRequest.Builder builder, String user, String referer) throws Exception {
        builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        if (referer != null) {
            builder.header("Referer", confluence.baseUrl + referer);
        }
        return confluence.sendRaw(builder.build());
    }

    private static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(confluence.baseUrl + path));
    }

    /**
     * Form-encodes a query value: a space becomes '+' and a double quote becomes %22.
     */
    private static String q(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Both conditions must hold; the attribute is read only for a member, and orElseThrow fails
     * the test if the user is missing from the host data.
     */
    private static boolean temporarilyLicensed(String user) {
        return confluence.host.data.isMember(user, USERS)
                && confluence.host.data.user(user).orElseThrow().attributes.containsKey(EXPIRY);
    }

    @Test
    void theUserSearchesIncludeUnlicensedUsers() throws Exception {
        String page = "/pages/viewpage.action?pageId=1001";
        // Carol is unlicensed after the reset, yet she must be the first result: the filter widens
        // the search when the Referer is a page view.
        JsonNode users = MAPPER.readTree(send(request("/rest/prototype/1/search/user.json?query=car"), "alice", page).body());
        assertEquals("carol", users.path("result").path(0).path("username").asText(), users.toString());

        JsonNode usersAndGroups = MAPPER.readTree(send(request("/rest/prototype/1/search/user-or-group.json?query=car"), "alice", page).body());
        assertEquals("carol", usersAndGroups.path("result").path(0).path("username").asText(), usersAndGroups.toString());

        // Unlike the other searches, this one sends no Referer.
        JsonNode contributors = MAPPER.readTree(send(request("/rest/api/search?cql=" + q("(title ~ \"car\") AND type = \"user\"")),
                "alice", null).body());
        assertEquals("carol", contributors.path("results").path(0).path("user").path("username").asText(), contributors.toString());

        JsonNode mentions = MAPPER.readTree(send(request("/rest/api/search?cql=" + q("user ~ \"car\"")), "alice", page).body());
        assertEquals("carol", mentions.path("results").path(0).path("user").path("username").asText(), mentions.toString());

        // The macro JSON is Base64-encoded here and then URL-encoded by q, forming the jsonContent
        // form field.
        String macro = Base64.getEncoder().encodeToString("{\"body\":\"<ac:structured-macro ac:name=\\\"user-options\\\">\"}"
                .getBytes(StandardCharsets.UTF_8));
        JsonNode scaffolding = MAPPER.readTree(send(request("/rest/scaffolding/1.0/autocomplete/user-options")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("autoField=car&jsonContent=" + q(macro))), "alice", null).body());
        assertEquals("Carol Casual (carol)", scaffolding.path("optionsBean").path(0).path("name").asText(), scaffolding.toString());

        // This search is redirected, not answered. The expected Location keeps the original query
        // and adds showUnlicensedUsers=true and isLicenseOptimizerRedirect=true.
        HttpResponse<String> directory = send(request("/dopeopledirectorysearch.action?queryString=car&search=true&showOnlyPersonal=false&startIndex=0"),
                "alice", "/browsepeople.action");
        assertEquals(302, directory.statusCode());
        // orElse("") turns a missing Location header into a failed assertion rather than an
        // exception.
        assertTrue(directory.headers().firstValue("Location").orElse("").contains(
                "queryString=car&search=true&showOnlyPersonal=false&startIndex=0&showUnlicensedUsers=true&isLicenseOptimizerRedirect=true"));

        // From a page not on the allow-list the host's own search answers.
        assertTrue(send(request("/rest/prototype/1/search/user.json?query=car"), "alice", "/admin/users").body().startsWith("Host page GET"));
    }

    @Test
    void viewersMentionedUsersAndInviteesGetATemporaryLicence() throws Exception {
        // alice may not view the restricted page 1002: the host answers, and no one is licensed.
        HttpResponse<String> hidden = send(request("/rest/api/permissions/viewers?filter=car&pageId=1002"), "alice",
                "/pages/viewpage.action?pageId=1002");
        assertTrue(hidden.body().startsWith("Host page GET"), hidden.body());
        assertFalse(temporarilyLicensed("carol"), "who can view a page the searcher may not see");

        HttpResponse<String> viewers = send(request("/rest/api/permissions/viewers?filter=car&pageId=1001"), "alice",
                "/pages/viewpage.action?pageId=1001");
        // The client does not follow redirects, so the 302 is seen here, and carol's licence is
        // granted before the redirect target is fetched.
        assertEquals(302, viewers.statusCode());
        assertTrue(temporarilyLicensed("carol"), "who can view");
        // Follows the redirect by hand; stripping the base URL lets request rebuild the absolute
        // URI.
        JsonNode owners = MAPPER.readTree(send(request(viewers.headers().firstValue("Location").orElseThrow().replace(confluence.baseUrl, "")),
                "alice", "/pages/viewpage.action?pageId=1001").body());
        assertEquals("carol", owners.path("owners").path(0).path("n").asText(), owners.toString());

        carolIsUnlicensed();
        // The assertion below relies on user key 4 being carol in the sample host data; the
        // admin's response is not checked.
        send(request("/host/page?space=DEV&title=Hello").POST(HttpRequest.BodyPublishers.ofString(
                "<p>Hi <ac:link><ri:user ri:userkey=\"4\" /></ac:link></p>")), "admin", null);
        assertTrue(temporarilyLicensed("carol"), "mentioned on a new page");

        carolIsUnlicensed();
        HttpResponse<String> event = send(request("/rest/calendar-services/1.0/calendar/events.json")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .PUT(HttpRequest.BodyPublishers.ofString("what=Review&person=4&person=2")), "alice", null);
        // The host still handles the PUT, so the invitees are licensed on the way through, and the
        // request is not replaced.
        assertTrue(event.body().startsWith("Host page PUT"));
        assertTrue(temporarilyLicensed("carol"), "calendar invitee");
    }

    @Test
    void anOptimizedUserWhoLogsInIsRelicensedWithoutARepeat() throws Exception {
        // Carol views a page as herself with no other setup. The assertions expect her to end up
        // in USERS without the EXPIRY attribute.
        HttpResponse<String> page = send(request("/display/DEV/Welcome"), "carol", null);
        assertEquals(200, page.statusCode());
        assertTrue(confluence.host.data.isMember("carol", USERS));
        assertFalse(temporarilyLicensed("carol"), "a lasting licence");
    }

    @Test
    void theReleaseNotesLinkLeadsToThisVersionForConfluence() throws Exception {
        HttpResponse<String> response = send(request("/plugins/servlet/userdeactivator/releasenotes"), "alice", null);
        assertEquals(302, response.statusCode());
        // A fixed target that carries the version and the product name, confluence.
        assertEquals("https://vendor.example/go/ud/1.0.0/confluence/releasenotes", response.headers().firstValue("Location").orElse(null));
    }
}
