/*
 * Runs the user browser's REST jobs end to end against a host started once for the class, always
 * as admin unless a test checks refusal. start posts a job and returns its resultId, and
 * finalResult polls that id until the job stops reporting partial results. Every test reads and
 * changes the same shared HostData, so tests either restore what they change in finally blocks or
 * work on users in a freshly made group.
 */
package de.priritor.userdeactivator.rest.ui.endpoint;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostData;
import standin.RunningHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The user browser's jobs over HTTP on the started Jira stand-in: start, poll, cancel, diagnostics. */
class UserBrowserEndpointTest {
    /**
     * One mapper reads every response body and job result.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Shared by all tests and closed only after the last one.
     */
    private static RunningHost jira;

    @BeforeAll
    static void start() throws Exception {
        jira = new RunningHost("jira");
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    @Test
    void findsUsersByInactivityGroupApplicationAndStatePaged() throws Exception {
        // total counts every match while entries hold only the limit=1 users of the requested
        // page, so two matches yield a single listed name.
        JsonNode page = finalResult(start("/find?page=1&limit=1", "{\"lastActivityPeriod\":\"P2Y\","
                + "\"inGroups\":[\"jira-software-users\"],\"applicationAccess\":[\"jira-software\"],\"activityStatus\":\"true\"}"));
        assertEquals(2, page.get("total").asInt());
        assertEquals(List.of("erin"), names(page.get("entries")));

        JsonNode neverActive = finalResult(start("/find", "{\"lastActivityPeriod\":\"P-1D\",\"activityStatus\":\"false\","
                + "\"notInGroups\":[\"optimized-users\"],\"applicationAccess\":[\"none\"]}"));
        assertEquals(List.of("dave"), names(neverActive.get("entries")));
        assertEquals(400, post("/find", "{\"lastActivityPeriod\":\"a year\"}").statusCode());
    }

    @Test
    void aSearchByLoginDoesNotAnswerThePlainSearchAfterIt() throws Exception {
        // bob was active last week but last logged in years ago.
        HostData.User bob = jira.host.data.user("bob").orElseThrow();
        // 7 * 86_400_000 ms is one week (604,800,000 ms), so the last-activity value is recent
        // while the login value stays old.
        jira.host.data.setAttribute(bob, "lastActivityMillis", List.of(String.valueOf(System.currentTimeMillis() - 7 * 86_400_000L)));
        try {
            // The object is left unclosed so each search below appends its own closing brace.
            String filter = "{\"lastActivityPeriod\":\"P2Y\",\"inGroups\":[\"optimized-users\"]";
            assertEquals(List.of("bob"), names(finalResult(start("/find", filter + ",\"filterTimeSinceLastActivityByLogin\":true}")).get("entries")));
            // Same filter without the login flag: it must be answered afresh from the recent
            // activity value, so it matches nobody.
            JsonNode plain = finalResult(start("/find", filter + "}"));
            assertEquals(0, plain.get("total").asInt(), plain.toString());
        } finally {
            // Removed again so later tests see the user's original data.
            jira.host.data.removeAttribute(bob, "lastActivityMillis");
        }
    }

    @Test
    void listsFailedLoginAttemptsOfInactiveUsersAndUpdatesThem() throws Exception {
        HostData.User dave = jira.host.data.user("dave").orElseThrow();
        try {
            // A request with the inactive user's credentials is refused with 401, which records
            // the failed login attempt the next job is expected to list.
            assertEquals(401, jira.get("/secure/Dashboard.jspa", "dave").statusCode());
            JsonNode attempts = finalResult(start("/failed-login-attempts", "{}"));
            assertEquals(List.of("dave"), names(attempts.get("entries")));
            assertEquals(1, attempts.get("entries").get(0).get("failedLoginAttempts").size());
            // a directory that is gone fails the search: the job still ends with an empty page
            assertEquals(0, finalResult(start("/failed-login-attempts", "{\"directoryId\":999}")).get("total").asInt());

            // failedLoginAttempts=true selects the users from the attempts list rather than the
            // JSON filter, so exactly the one user with an attempt gets activated.
            JsonNode update = finalResult(start("/update-by-filter?failedLoginAttempts=true", "{\"action\":\"ACTIVATE\"}"));
            assertEquals(1, update.get("updatedCount").asInt());
            assertTrue(dave.active);
        } finally {
            // Put back to inactive, which the other searches rely on.
            jira.host.data.setActive(dave, false);
        }
    }

    @Test
    void deactivatesTheUsersAFilterSelects() throws Exception {
        // A fresh group keeps this bulk update from touching any existing user.
        List<HostData.User> users = addUsers("filtered", 2);
        JsonNode update = finalResult(start("/update-by-filter", "{\"action\":\"DEACTIVATE\",\"inGroups\":[\"filtered\"]}"));
        assertEquals(2, update.get("updatedCount").asInt());
        assertTrue(users.stream().noneMatch(u -> u.active));
        // The deactivated users are now found by the inactive state.
        assertEquals(2, finalResult(start("/find", "{\"inGroups\":[\"filtered\"],\"activityStatus\":\"false\"}")).get("total").asInt());
        // a directory that is gone fails the search: the job still ends, having updated no one
        assertEquals(0, finalResult(start("/update-by-filter", "{\"action\":\"ACTIVATE\",\"inGroups\":[\"filtered\"],\"directoryId\":999}"))
                .get("updatedCount").asInt());
    }

    @Test
    void reactivatesAndRemovesFromGroupsTheUsersPickedByKey() throws Exception {
        List<HostData.User> users = addUsers("picked", 2);
        // Made inactive first so the activation has a visible effect.
        jira.host.data.setActive(users.get(0), false);
        finalResult(start("/update-by-key", "{\"action\":\"ACTIVATE\",\"userKeys\":[\"" + users.get(0).key + "\"]}"));
        assertTrue(users.get(0).active);

        // Removes only the second user, leaving the first as the group's sole member.
        finalResult(start("/update-by-key", "{\"action\":\"REMOVE_FROM_GROUPS\",\"groups\":[\"picked\"],"
                + "\"userKeys\":[\"" + users.get(1).key + "\"],\"directoryId\":-4}"));
        assertEquals(List.of(users.get(0).name), jira.host.data.members("picked"));
        assertEquals(1, finalResult(start("/find", "{\"inGroups\":[\"picked\"]}")).get("total").asInt());
    }

    @Test
    void cancelsARunningBulkUpdate() throws Exception {
        // Three hundred users keep the job busy long enough for the cancel to reach it while
        // running.
        List<HostData.User> users = addUsers("bulk", 300);
        int id = start("/update-by-filter", "{\"action\":\"DEACTIVATE\",\"inGroups\":[\"bulk\"]}");
        assertEquals("{\"cancelled\":true}", post("/result/" + id + "/cancel", null).body());
        // cancelled during the search or between users: the job ends without reaching them all
        assertTrue(finalResult(id).get("resultCount").asInt() < users.size());
        assertTrue(users.stream().anyMatch(u -> u.active));
    }

    @Test
    void answersAUsersDiagnostics() throws Exception {
        // Diagnostics answer directly in the response body, not through a resultId.
        JsonNode diagnostics = JSON.readTree(post("/diagnostics", "{\"userKey\":\"6\",\"directoryId\":2}").body());
        assertEquals("erin", diagnostics.get("targetUser").get("reference").get("findByAttributeValue").asText());
        // Same value addUsers and the fixtures use as the last login timestamp.
        assertEquals(1609459200000L, diagnostics.get("lastActivityCacheTimestamp").asLong());
        assertEquals(2, diagnostics.get("directories").size());
        // The same user key in another directory is not found.
        assertEquals(404, post("/diagnostics", "{\"userKey\":\"6\",\"directoryId\":1}").statusCode());
    }

    @Test
    void refusesUnknownResultsAndNonAdmins() throws Exception {
        assertEquals(404, jira.get(jira.rest("/ui/users/result/999999"), "admin").statusCode());
        assertEquals(404, post("/result/999999/cancel", null).statusCode());
        // Started by admin, so the 403s below come from the caller's rights, not from an unknown
        // id.
        int id = start("/find", "{}");
        assertEquals(403, jira.get(jira.rest("/ui/users/result/" + id), "alice").statusCode());
        assertEquals(403, jira.send("POST", jira.rest("/ui/users/find"), "alice", "{}").statusCode());
    }

    private static HttpResponse<String> post(String path, String json) throws Exception {
        // Every helper call authenticates as admin and prefixes the user browser path.
        return jira.send("POST", jira.rest("/ui/users" + path), "admin", json);
    }

    private static int start(String path, String json) throws Exception {
        HttpResponse<String> response = post(path, json);
        // The body is the failure message, which shows the server's reason for a refused start.
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body()).get("resultId").asInt();
    }

    /** Polls the result until the job has stored its final result. */
    private static JsonNode finalResult(int id) throws Exception {
        // At most 200 polls 50 ms apart, about ten seconds, before giving up.
        for (int i = 0; i < 200; i++) {
            HttpResponse<String> response = jira.get(jira.rest("/ui/users/result/" + id), "admin");
            assertEquals(200, response.statusCode());
            JsonNode node = JSON.readTree(response.body());
            // The job keeps reporting partial until it has stored its final result.
            if (!node.get("partial").asBoolean()) {
                return node.get("result");
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No final result for " + id);
    }

    private static List<String> names(JsonNode entries) {
        List<String> names = new ArrayList<>();
        // Keeps the order the server returned, so list equality also checks ordering.
        entries.forEach(e -> names.add(e.get("username").asText()));
        return names;
    }

    /** Adds active users with an old login to the internal directory, all in a new group of that name. */
    private static List<HostData.User> addUsers(String group, int count) {
        HostData data = jira.host.data;
        data.addGroup(group, 1, null);
        List<HostData.User> users = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            HostData.User user = new HostData.User();
            user.name = group + i;
            // Only digits: the group hash masked to 0..65535, then "0", then the index, e.g.
            // masked hash 1234 and index 5 give "123405".
            user.key = String.valueOf(group.hashCode() & 0xffff) + "0" + i;
            user.displayName = user.name;
            user.email = user.name + "@example.com";
            user.password = user.name;
            // An old login makes each user count as long inactive.
            user.attributes.put("login.lastLoginMillis", List.of("1609459200000"));
            // Changes the shared user list while holding the HostData lock, so the change cannot
            // interleave with other code synchronized on the same object.
            synchronized (data) {
                data.users.add(user);
            }
            // The membership is added only after the user is in the list.
            data.addMembership(user.name, group);
            users.add(user);
        }
        return users;
    }
}
