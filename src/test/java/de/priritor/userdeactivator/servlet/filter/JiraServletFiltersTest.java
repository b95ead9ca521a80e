/*
 * Runs one Jira host for the class and drives the plugin's servlet filters through real HTTP
 * requests, then checks the host data. The licence optimizer is on for Service Management and
 * Software with a licence buffer of 0. A user in optimized-users whom a request names, as its
 * signed-in user, as assignee, mentioned user or watcher, or through credentials, is expected to
 * be added to that application's access group when a seat is free. reset runs before each test to
 * restore the configuration, the seat counts and the memberships the tests grant, since the host
 * and its data outlive single tests.
 */
package de.priritor.userdeactivator.servlet.filter;

import com.atlassian.sal.api.user.UserKey;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.userdeactivator.lastactivity.UserLastActivityCache;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.RunningHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plugin's servlet filters in front of the Jira stand-in's pages. */
class JiraServletFiltersTest {
    private static final String AGENTS = "jira-servicedesk-agents";
    private static final String SOFTWARE_USERS = "jira-software-users";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Shared by all tests; started in start and closed in stop.
     */
    private static RunningHost jira;

    @BeforeAll
    static void start() throws Exception {
        // The version is set on the live host data right after start, before any request is sent.
        jira = new RunningHost("jira");
        // The new assignee endpoints of the Jsm11 filters exist from Jira 11 on.
        ((ObjectNode) jira.host.data.jira).put("version", "11.0.0");
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    /** Licence optimizer on for JSM and Software (optimized-users), seats to spare, carol unlicensed. */
    @BeforeEach
    void reset() throws Exception {
        // An empty ignore list means no endpoint is excluded from relicensing.
        configure(List.of());
        seats(10, 10);
        // Undoes every grant a test may make, so each test starts with carol in neither access
        // group and bob without a Service Management seat.
        jira.host.data.removeMembership("carol", AGENTS);
        jira.host.data.removeMembership("carol", SOFTWARE_USERS);
        jira.host.data.removeMembership("bob", AGENTS);
    }

    private static void seats(int serviceDesk, int software) {
        // Throws if the sample data lacks either application.
        jira.host.data.application("jira-servicedesk").orElseThrow().seats = serviceDesk;
        jira.host.data.application("jira-software").orElseThrow().seats = software;
    }

    private static void configure(List<String> endpointsToBeIgnored) throws Exception {
        // Starts from the saved configuration and replaces licenseOptimizerConfiguration whole, so
        // no optimizer setting from an earlier test survives.
        ObjectNode config = (ObjectNode) MAPPER.readTree(jira.get(jira.rest("/reconfigure/config/x"), "admin").body());
        ObjectNode lo = config.putObject("licenseOptimizerConfiguration");
        for (String app : List.of("jira-servicedesk", "jira-software")) {
            // Keys are the application key followed by the setting, for example
            // jira-software_accessGroup.
            lo.put(app + "_active", true);
            lo.putArray(app + "_optimizedUsersGroups").add("optimized-users");
            lo.put(app + "_accessGroup", app.equals("jira-software") ? SOFTWARE_USERS : AGENTS);
            // Serialised as a JSON array of path prefixes.
            lo.putPOJO(app + "_endpointsToBeIgnored", endpointsToBeIgnored);
            // A buffer of 0 reserves no seats, so a grant needs only one free seat.
            lo.put(app + "_licenseBuffer", 0);
        }
        lo.put("jira-servicedesk_jsmAtlassianNotificationBugfix", true);
        // Relicensing on application link requests stays off unless a test turns it on.
        config.put("isRelicenseOnApplicationLinkRequestsEnabled", false);
        assertEquals(200, jira.send("PUT", jira.rest("/reconfigure/config/x"), "admin", config.toString()).statusCode());
    }

    private static boolean isMember(String user, String group) {
        return jira.host.data.isMember(user, group);
    }

    private static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(jira.baseUrl + path));
    }

    private static HttpRequest.Builder asUser(HttpRequest.Builder builder, String user) {
        // Basic credentials with the password equal to the user name, for example carol:carol.
        return builder.header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
    }

    private static HttpResponse<String> form(String path, String user, String body) throws Exception {
        // The body is sent as given, so callers must URL-encode it themselves.
        return jira.sendRaw(asUser(request(path), user).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build());
    }

    /** Sent from a fresh client, so no session of an earlier request names a user. */
    private static HttpResponse<String> once(HttpRequest.Builder builder) throws Exception {
        // No cookie handler, so nothing an earlier request set is sent along.
        return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder json(String path, String body) {
        // A JSON POST without credentials, so only the body or a session can name a user.
        return request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
    }

    @Test
    void everyLoggedInRequestCountsAsActivity() throws Exception {
        // The CookieManager keeps the session cookie the login sets, so later requests from this
        // client carry that session.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        browser.send(request("/login.jsp?os_username=alice&os_password=alice").build(), HttpResponse.BodyHandlers.ofString());
        // The pause puts before after any timestamp the login request could leave, so the
        // assertion below passes only if the dashboard request itself recorded activity.
        Thread.sleep(20);
        long before = System.currentTimeMillis();
        // Only the session says who this is: the host's login writes nothing now, the filter records it.
        HttpResponse<String> page = browser.send(request("/secure/Dashboard.jspa").build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(page.body().contains("user=alice"), page.body());
        // Read straight from the plugin's bean context rather than over REST.
        UserLastActivityCache cache = jira.standIn.context().getBean(UserLastActivityCache.class);
        // The last activity stored under key "2" must be at or after before.
        assertTrue(cache.getLastActivity(new UserKey("2")).getAsLong() >= before);
    }

    @Test
    void anOptimizedUserWhoLogsInIsRelicensedAndTheRequestRunsAgain() throws Exception {
        HttpResponse<String> first = jira.sendRaw(asUser(request("/secure/Dashboard.jspa?x=1"), "carol").build());
        // The redirect points back to the same URL, query included, so the client repeats the
        // request once carol holds a seat.
        assertEquals(307, first.statusCode());
        assertEquals(jira.baseUrl + "/secure/Dashboard.jspa?x=1", first.headers().firstValue("Location").orElse(null));
        assertTrue(isMember("carol", AGENTS));
        // The repeated request finds carol licensed and reaches the host page.
        HttpResponse<String> again = jira.sendRaw(asUser(request("/secure/Dashboard.jspa?x=1"), "carol").build());
        assertEquals(200, again.statusCode());
        assertTrue(again.body().contains("user=carol"));
    }

    @Test
    void assigneeMentionAndWatcherRequestsLicenseTheirTarget() throws Exception {
        // The assignee named in the form is granted the agents group, although alice, not carol,
        // sends the request.
        form("/secure/AssignIssue.jspa", "alice", "assignee=carol&id=20000");
        assertTrue(isMember("carol", AGENTS), "assign form");

        form("/secure/MoveIssueUpdateFields.jspa", "alice", "assignee=bob&id=20000");
        assertTrue(isMember("bob", AGENTS), "move issue");

        // Removed before each further step, so each assertion proves that it was that step's
        // request which granted the seat.
        jira.host.data.removeMembership("carol", AGENTS);
        jira.send("PUT", "/rest/api/2/issue/SD-1/assignee", "alice", "{\"name\":\"carol\"}");
        assertTrue(isMember("carol", AGENTS), "assignee REST");

        jira.host.data.removeMembership("carol", AGENTS);
        // The mention [~carol] in the comment body names the target, and the request must still
        // reach the host afterwards.
        HttpResponse<String> comment = jira.send("POST", "/rest/api/2/issue/20000/comment", "alice", "{\"body\":\"see [~carol]\"}");
        assertTrue(isMember("carol", AGENTS), "mention");
        assertTrue(comment.body().startsWith("Host page POST"), "the comment still reaches the host");

        jira.host.data.removeMembership("carol", AGENTS);
        jira.send("POST", "/rest/api/2/issue/SD-1/comment", "alice", "{\"body\":\"see [~carol]\"}");
        assertTrue(isMember("carol", AGENTS), "mention, issue named by its key");

        // The body is a bare JSON string holding the user name; on DEV-1 the grant is Software's
        // access group, not agents.
        jira.send("POST", "/rest/api/2/issue/DEV-1/watchers", "alice", "\"carol\"");
        assertTrue(isMember("carol", SOFTWARE_USERS), "watcher on a software project");
    }

    @Test
    void aUserWhoMayNotAssignTheIssueLicensesNoAssignee() throws Exception {
        // bob may browse SD but holds no Service Management seat; his own requests here are not relicensed.
        configure(List.of("/rest/api/2/issue", "/secure"));
        jira.send("PUT", "/rest/api/2/issue/SD-1/assignee", "bob", "{\"name\":\"carol\"}");
        form("/secure/AssignIssue.jspa", "bob", "assignee=carol&id=20000");
        form("/secure/MoveIssueUpdateFields.jspa", "bob", "assignee=carol&id=20000");
        // Three assignment attempts by bob; none of them grants a seat to carol or to bob.
        assertFalse(isMember("bob", AGENTS));
        assertFalse(isMember("carol", AGENTS));
    }

    @Test
    void theAssigneeSearchesOfferOptimizedUsers() throws Exception {
        // The same name fragment through four search endpoints, scoped by issue key or by project.
        List<String> searches = List.of(
                "/rest/api/2/user/assignable/search?username=car&projectKeys=SD&issueKey=SD-1",
                "/rest/api/2/user/assignable/multiProjectSearch?username=car&projectKeys=SD",
                "/rest/api/2/user/assignee?query=car&issueKey=SD-1",
                "/rest/api/2/user/assignee?query=car&projectKeys=SD");
        for (String search : searches) {
            HttpResponse<String> response = jira.get(search, "alice");
            JsonNode body = MAPPER.readTree(response.body());
            // Some endpoints answer with an array and others with an object holding users, so both
            // shapes are read.
            JsonNode users = body.isArray() ? body : body.path("users");
            // Exactly one hit for each search, carol, although she holds no seat at this point.
            assertEquals(1, users.size(), search + " -> " + response.body());
            assertEquals("carol", users.get(0).path("name").asText(), search);
        }
    }

    @Test
    void eachCredentialFormNamesTheUserToRelicense() throws Exception {
        // os_username: licensed at once, no repeat needed.
        HttpResponse<String> osUsername = once(request("/secure/Dashboard.jspa?os_username=carol&os_password=carol"));
        // 200 with no redirect: the seat is granted before the host handles the request.
        assertEquals(200, osUsername.statusCode());
        assertTrue(isMember("carol", AGENTS), "os_username");

        // The login form: the host still reads the body the extractor read.
        jira.host.data.removeMembership("carol", AGENTS);
        HttpResponse<String> loginForm = once(json("/rest/tsv/1.0/authenticate", "{\"username\":\"carol\",\"password\":\"carol\"}"));
        // The exact echo shows the body reached the host unchanged.
        assertEquals("{\"name\":\"carol\"}", loginForm.body());
        assertTrue(isMember("carol", AGENTS), "login form");

        // The session endpoint: licensed, then the login runs again.
        jira.host.data.removeMembership("carol", AGENTS);
        HttpResponse<String> session = once(json("/rest/auth/1/session", "{\"username\":\"carol\",\"password\":\"carol\"}"));
        // 307 rather than 200 marks the redirect back to the same endpoint.
        assertEquals(307, session.statusCode());
        assertTrue(isMember("carol", AGENTS), "session endpoint");

        // A SAML response naming the user.
        jira.host.data.removeMembership("carol", AGENTS);
        // The NameID text inside the Base64-encoded assertion names the user.
        String saml = Base64.getEncoder().encodeToString(
                "<saml2:Assertion><saml2:Subject><saml2:NameID Format=\"x\">carol</saml2:NameID></saml2:Subject></saml2:Assertion>"
                        .getBytes(StandardCharsets.UTF_8));
        // The Base64 text is URL-encoded, since '+', '/' and '=' have meaning in a form body.
        HttpResponse<String> samlLogin = once(request("/plugins/servlet/samlconsumer").header("Content-Type",
                "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(
                "SAMLResponse=" + URLEncoder.encode(saml, StandardCharsets.UTF_8))));
        assertEquals(307, samlLogin.statusCode());
        assertTrue(isMember("carol", AGENTS), "SAML response");
    }

    /** An application link's two-legged OAuth request on behalf of carol. */
    private static void applicationLinkRequest(String consumerKey) throws Exception {
        // xoauth_requestor_id names the user to act for, oauth_consumer_key names the link, and a
        // new nanoTime nonce for each call keeps repeated requests from reusing a nonce.
        once(request("/rest/api/2/myself?xoauth_requestor_id=carol").header("Authorization", "OAuth oauth_consumer_key=\""
                + consumerKey + "\", oauth_token=\"\", oauth_signature_method=\"RSA-SHA1\", oauth_signature=\"c2ln\", "
                + "oauth_timestamp=\"1797055200\", oauth_nonce=\"" + System.nanoTime() + "\""));
    }

    @Test
    void anApplicationLinksImpersonationRequestRelicensesOnlyWithTheOptionOnAndFromAnAllowedConsumer() throws Exception {
        applicationLinkRequest("linked-confluence");
        // The option has been off since reset, so even the allowed consumer grants nothing.
        assertFalse(isMember("carol", AGENTS), "option off");

        ObjectNode config = (ObjectNode) MAPPER.readTree(jira.get(jira.rest("/reconfigure/config/x"), "admin").body());
        // Only the flag changes; the rest of the saved configuration is sent back as it was.
        assertEquals(200, jira.send("PUT", jira.rest("/reconfigure/config/x"), "admin",
                config.put("isRelicenseOnApplicationLinkRequestsEnabled", true).toString()).statusCode());
        applicationLinkRequest("linked-bitbucket");
        // This consumer key grants nothing even with the option on; the confluence key then does.
        assertFalse(isMember("carol", AGENTS), "consumer without impersonation");
        applicationLinkRequest("linked-confluence");
        assertTrue(isMember("carol", AGENTS), "allowed consumer");
    }

    @Test
    void noGrantWithoutAFreeSeatOnAnIgnoredEndpointOrForAnonymousRequests() throws Exception {
        // No seat left of each (the licence buffer is 0).
        seats(2, 4);
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpResponse<String> login = browser.send(json("/rest/auth/1/session",
                "{\"username\":\"carol\",\"password\":\"carol\"}").build(), HttpResponse.BodyHandlers.ofString());
        // 200, not the 307 of a granted session login, since no seat is free.
        assertEquals(200, login.statusCode());
        form("/secure/AssignIssue.jspa", "alice", "assignee=carol&id=20000");
        assertFalse(isMember("carol", AGENTS), "no seat to spare");

        // A seat comes free: the logged-in session alone names the user.
        seats(10, 10);
        // Replaces the ignore list so only paths under /rest/ignored are skipped; the next reset
        // clears it again.
        configure(List.of("/rest/ignored"));
        HttpResponse<String> ignored = browser.send(request("/rest/ignored/ping").build(), HttpResponse.BodyHandlers.ofString());
        // The host still sees carol through the session on the ignored path, yet no seat is
        // granted.
        assertEquals("Host page GET /rest/ignored/ping user=carol", ignored.body().trim());
        assertFalse(isMember("carol", AGENTS), "ignored endpoint");
        // The same session on a path that is not ignored grants the seat.
        browser.send(request("/secure/Dashboard.jspa").build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(isMember("carol", AGENTS), "session");

        jira.host.data.removeMembership("carol", AGENTS);
        // Without credentials or a session, the mention and the search are passed to the host
        // untouched and grant nothing.
        HttpResponse<String> anonymousComment = once(json("/rest/api/2/issue/20000/comment", "{\"body\":\"[~carol]\"}"));
        assertTrue(anonymousComment.body().startsWith("Host page POST"));
        HttpResponse<String> anonymousSearch = once(request("/rest/api/2/user/assignable/search?username=car&projectKeys=SD&issueKey=SD-1"));
        assertTrue(anonymousSearch.body().startsWith("Host page GET"));
        assertFalse(isMember("carol", AGENTS), "anonymous");
    }
}
