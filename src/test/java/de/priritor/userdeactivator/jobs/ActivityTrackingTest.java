/*
 * Exercises the plugin's activity tracking on three hosts, each started inside its own test. On
 * "jira", requests and a failed login are made, and a wait passes the flush gate. The flush job
 * then runs, and the result is read both from the user's host attributes and from the failed-login
 * table. On "confluence", a failed login is recorded, and the license optimizer's reaction to
 * optimized-group changes is checked in both directions. On "bitbucket", only the failed-login
 * cache is checked.
 */
package de.priritor.userdeactivator.jobs;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.user.UserKey;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import de.priritor.userdeactivator.ao.AoFailedLoginAttempt;
import de.priritor.userdeactivator.lastactivity.UserLastActivityCache;
import standin.HostData;
import standin.RunningHost;

import static de.priritor.userdeactivator.jobs.JobSupport.configure;
import static de.priritor.userdeactivator.jobs.JobSupport.runNow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Last activity and failed logins, from the host's requests and login events to the host data and the database. */
class ActivityTrackingTest {
    /** The flush runs at most once in this many ms (UserLastActivityCache's gate); the first run is at the start. */
    private static final long FLUSH_GATE_MS = 45_000;

    @Test
    void requestsAndFailedLoginsOfInactiveUsersReachTheHostOnTheFlush() throws Exception {
        try (RunningHost jira = new RunningHost("jira")) {
            // Taken before any request; the sleep before the flush is counted from here.
            long started = System.currentTimeMillis();
            HostData.User alice = jira.host.data.user("alice").orElseThrow();
            // No request has happened yet, so the attribute must be absent.
            assertNull(alice.attributes.get("lastActivityMillis"));
            // Logged in first: a request in the login's own millisecond adds nothing to login.lastLoginMillis.
            HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            // Logs in through query parameters; the CookieManager keeps the session, so the later
            // Dashboard request is made as that user.
            browser.send(HttpRequest.newBuilder(URI.create(jira.baseUrl + "/login.jsp?os_username=alice&os_password=alice")).build(),
                    HttpResponse.BodyHandlers.discarding());
            // Moves the Dashboard request into a later millisecond than the login, so its activity
            // time can be told apart, and before is taken after the pause.
            Thread.sleep(20);
            long before = System.currentTimeMillis();
            assertEquals(200, browser.send(HttpRequest.newBuilder(URI.create(jira.baseUrl + "/secure/Dashboard.jspa")).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode());
            assertEquals(401, jira.get("/secure/Dashboard.jspa", "dave").statusCode(), "dave is inactive");
            // A wrong password for an active user still returns 401, but the next assertion shows
            // it is not cached as an attempt.
            assertEquals(401, jira.send("GET", "/secure/Dashboard.jspa?os_username=alice&os_password=wrong", null, null).statusCode());

            Set<UserKey> attempts = jira.standIn.context().getBean(UserLastActivityCache.class).getFailedLoginAttemptsUserKeys();
            // Key 5 is the inactive user's key; the active user's failed login is not in the set.
            assertEquals(Set.of(new UserKey("5")), attempts, "only the inactive user's attempt counts");

            // Sleeps until 2 s past the gate. Example: if 3 s have passed since started, it sleeps
            // 45000 + 2000 − 3000 = 44000 ms, and Math.max keeps the value at zero once that point
            // is already behind.
            Thread.sleep(Math.max(0, started + FLUSH_GATE_MS + 2000 - System.currentTimeMillis()));
            assertEquals(1, runNow(jira, "user-last-activity-cache-flush"));

            // The first attribute value is parsed as millis, and it must come from the Dashboard
            // request, not from before it.
            long stored = Long.parseLong(alice.attributes.get("lastActivityMillis").get(0));
            assertTrue(stored >= before, "lastActivityMillis " + stored);
            // The failed-login row is keyed by the user key, and its JSON array must hold one
            // timestamp for the single failed attempt.
            AoFailedLoginAttempt row = jira.standIn.context().getBean(ActiveObjects.class).get(AoFailedLoginAttempt.class, "5");
            assertNotNull(row);
            assertEquals(1, JobSupport.JSON.readTree(row.getTimestampsJson()).size());
        }
    }

    @Test
    void confluenceRecordsFailedLoginsAndFollowsOptimizedGroupMembershipsBothWays() throws Exception {
        try (RunningHost confluence = new RunningHost("confluence")) {
            // The inactive user's request must be recorded as a failed attempt on this host too.
            assertEquals(401, confluence.get("/dashboard.action", "dave").statusCode());
            assertEquals(Set.of(new UserKey("5")),
                    confluence.standIn.context().getBean(UserLastActivityCache.class).getFailedLoginAttemptsUserKeys());

            // Turns the optimizer on for the conf application, with confluence-users as the access
            // group and optimized-users as the only optimized group.
            configure(confluence, c -> {
                ObjectNode lo = (ObjectNode) c.get("licenseOptimizerConfiguration");
                lo.put("conf_active", true);
                lo.put("conf_accessGroup", "confluence-users");
                lo.putArray("conf_optimizedUsersGroups").add("optimized-users");
                lo.put("conf_licenseBuffer", 1);
            });
            // Removing the only optimized-group membership through the host endpoint must also
            // take the access group.
            assertEquals(200, confluence.send("POST", "/host/membership?user=bob&group=optimized-users&action=remove", "admin", null).statusCode());
            assertFalse(confluence.host.data.isMember("bob", "confluence-users"));

            // Dropped directly in the host data first, so the endpoint call below adds a
            // membership the user does not have.
            confluence.host.data.removeMembership("carol", "optimized-users");
            assertEquals(200, confluence.send("POST", "/host/membership?user=carol&group=optimized-users&action=add", "admin", null).statusCode());
            assertTrue(confluence.host.data.isMember("carol", "confluence-users"));
        }
    }

    @Test
    void bitbucketRecordsFailedLoginsOfInactiveUsers() throws Exception {
        try (RunningHost bitbucket = new RunningHost("bitbucket")) {
            // Two 401s as on "jira": an inactive user's request and an active user's wrong
            // password; only the first must be cached.
            assertEquals(401, bitbucket.get("/projects", "dave").statusCode());
            assertEquals(401, bitbucket.send("GET", "/projects?os_username=alice&os_password=wrong", null, null).statusCode());
            assertEquals(Set.of(new UserKey("5")),
                    bitbucket.standIn.context().getBean(UserLastActivityCache.class).getFailedLoginAttemptsUserKeys());
        }
    }
}
