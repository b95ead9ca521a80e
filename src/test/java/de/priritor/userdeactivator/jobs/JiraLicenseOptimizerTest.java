/*
 * Tests the licence optimizer on one shared "jira" host. Before start the service desk project's
 * lead is set to user key 4 and the service desk application gets 10 seats. After start the
 * optimizer is configured for both applications, with optimized-users, a 400-day duration, a
 * buffer of 1 and auto-assign for the service desk. The tests cover the optimizer task with and
 * without a licence and the membership listener. They also cover issue auto-assignment order, the
 * statistics cron behind the cloud savings, and the log lines a configuration save writes. The
 * tests share this host and its configuration, so the cron tests restore their schedules in
 * finally blocks.
 */
package de.priritor.userdeactivator.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostData;
import standin.RunningHost;

import static de.priritor.userdeactivator.jobs.JobSupport.JSON;
import static de.priritor.userdeactivator.jobs.JobSupport.addUser;
import static de.priritor.userdeactivator.jobs.JobSupport.await;
import static de.priritor.userdeactivator.jobs.JobSupport.configure;
import static de.priritor.userdeactivator.jobs.JobSupport.licensed;
import static de.priritor.userdeactivator.jobs.JobSupport.runNow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licence optimizer's jobs on Jira: the every-minute LicenseOptimizerTask, the group-membership listener, JSM
 * auto-assign, the activity statistics with the cloud savings, and the cluster notification of a configuration save.
 */
class JiraLicenseOptimizerTest {
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static RunningHost jira;

    @BeforeAll
    static void start() throws Exception {
        // the service desk project is led by carol, an optimized user without a service desk seat
        jira = JobSupport.start("jira", data -> {
            ((ObjectNode) data.get("jira").get("projects").get(0)).put("lead", "4");
            // Only the service desk application gets 10 seats.
            data.get("applications").forEach(app -> {
                if (app.get("key").asText().equals("jira-servicedesk")) {
                    ((ObjectNode) app).put("seats", 10);
                }
            });
        });
        // Writes the same settings for both applications under keys prefixed by the application
        // key, e.g. jira-software_accessGroup.
        configure(jira, c -> {
            ObjectNode lo = (ObjectNode) c.get("licenseOptimizerConfiguration");
            for (String[] app : new String[][] {{"jira-software", "jira-software-users"}, {"jira-servicedesk", "jira-servicedesk-agents"}}) {
                lo.put(app[0] + "_active", true);
                lo.put(app[0] + "_accessGroup", app[1]);
                lo.putArray(app[0] + "_optimizedUsersGroups").add("optimized-users");
                lo.put(app[0] + "_optimizeDuration", "P400D");
                lo.put(app[0] + "_licenseBuffer", 1);
            }
            // Auto-assign is enabled for the service desk application only.
            lo.put("jira-servicedesk_jsmAutoAssignIssue", true);
        });
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    @Test
    void theOptimizerTaskRemovesUsersInactiveLongerThanTheDurationFromTheAccessGroupOnlyWhenLicensed() throws Exception {
        long now = System.currentTimeMillis();
        // 500 days is past the 400-day duration, a null last activity means never seen, and 10
        // days is well inside it.
        addUser(jira, "lo-old", now - 500 * DAY, "jira-software-users");
        addUser(jira, "lo-never", null, "jira-software-users");
        addUser(jira, "lo-recent", now - 10 * DAY, "jira-software-users");

        try (JobSupport.LogCapture log = new JobSupport.LogCapture()) {
            // Unlicensed, the task only logs its exit, so the memberships checked below stay.
            assertEquals(1, runNow(jira, "license-optimizer"));
            assertTrue(log.text().contains("LicenseOptimizerTask - User Deactivator is not licensed, exiting."));
        }
        assertTrue(jira.host.data.isMember("lo-old", "jira-software-users"));
        assertTrue(jira.host.data.isMember("lo-never", "jira-software-users"));

        // The same task, now licensed, takes the seats.
        licensed(() -> runNow(jira, "license-optimizer"));

        assertFalse(jira.host.data.isMember("lo-old", "jira-software-users"));
        assertFalse(jira.host.data.isMember("lo-never", "jira-software-users"));
        assertFalse(jira.host.data.isMember("bob", "jira-software-users"), "bob was last seen in 2021");
        assertTrue(jira.host.data.isMember("lo-recent", "jira-software-users"));
        // The optimizer removes only the access group and leaves the user active.
        assertTrue(jira.host.data.user("lo-old").orElseThrow().active, "the optimizer only takes the seat");
    }

    @Test
    void leavingTheLastOptimizedGroupThroughTheHostTakesTheAccessGroup() throws Exception {
        // opt-leaver's only optimized group is optimized-users; opt-stayer is additionally in
        // other-group, which is not optimized.
        addUser(jira, "opt-leaver", System.currentTimeMillis(), "optimized-users", "jira-software-users");
        jira.host.data.addGroup("other-group", 1, null);
        addUser(jira, "opt-stayer", System.currentTimeMillis(), "optimized-users", "jira-software-users", "other-group");

        assertEquals(200, jira.send("POST", "/host/membership?user=opt-leaver&group=optimized-users&action=remove", "admin", null).statusCode());
        assertEquals(200, jira.send("POST", "/host/membership?user=opt-stayer&group=other-group&action=remove", "admin", null).statusCode());

        // Leaving its last optimized group must cost opt-leaver the access group; opt-stayer left
        // only other-group, so it keeps the seat.
        assertFalse(jira.host.data.isMember("opt-leaver", "jira-software-users"));
        assertTrue(jira.host.data.isMember("opt-stayer", "jira-software-users"), "left a group that is not optimized");
    }

    @Test
    void aNewServiceDeskIssueIsAssignedToTheProjectLeadWhoGetsASeatFirst() throws Exception {
        // Copy-on-write, so await's stream can iterate while host changes are appended.
        List<HostData.Change> changes = new CopyOnWriteArrayList<>();
        jira.host.data.onChange(changes::add);
        // The response body is a JSON string holding the new issue's key.
        String key = JSON.readTree(jira.send("POST", "/host/issue?project=SD&summary=Broken+screen", "admin", null).body()).asText();

        // An issue-assigned change's detail starts with the issue key followed by a space.
        await("the assignment", () -> changes.stream().anyMatch(c -> c.kind().equals("issue-assigned")
                && "carol".equals(c.user()) && c.detail().startsWith(key + " ")));
        assertTrue(jira.host.data.isMember("carol", "jira-servicedesk-agents"));
        // The seat must come first: the index of the membership change must be lower than the
        // index of the first issue-assigned change.
        assertTrue(changes.indexOf(new HostData.Change("membership-added", "carol", "jira-servicedesk-agents", null))
                < changes.stream().filter(c -> c.kind().equals("issue-assigned")).map(changes::indexOf).findFirst().orElseThrow(),
                "the seat comes before the assignment");
    }

    @Test
    void theStatisticsCronCollectsActivityThatTheCloudSavingsArePricedFrom() throws Exception {
        try {
            // An every-second schedule makes statistics available quickly; the finally block
            // restores 03:00 daily for the other tests.
            configure(jira, c -> c.put("statisticsJobCronExpression", "* * * * * ?"));
            await("collected statistics", () -> cloudMigration().get("dataAvailable").asBoolean());
        } finally {
            configure(jira, c -> c.put("statisticsJobCronExpression", "0 0 3 * * ?"));
        }
        JsonNode savings = cloudMigration();
        assertTrue(savings.get("totalUsers").asInt() > 0, savings.toString());
        int inactive = savings.get("inactive14Days").asInt();
        assertTrue(inactive > 0, savings.toString());
        // the sample's tier for up to 100 users costs 8.6 a user and month (jira-cloud-pricing.json)
        assertEquals(Math.round(8.6 * inactive), savings.get("monthlySavings").asLong(), savings.toString());
    }

    /**
     * Wraps checked exceptions in IllegalStateException, so the call can be used inside await's
     * condition lambda.
     */
    private static JsonNode cloudMigration() {
        try {
            return JSON.readTree(jira.get(jira.rest("/reconfigure/frontenddto/userdeactivator"), "admin").body())
                    .get("frontendState").get("cloudMigration");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void savingANewAutoDeactivationScheduleNotifiesTheOtherNodes() throws Exception {
        try (JobSupport.LogCapture log = new JobSupport.LogCapture()) {
            // A configuration save with a new auto-deactivation cron triggers the notifications
            // read from the log below.
            configure(jira, c -> ((ObjectNode) c.get("autoDeactivateConfiguration")).put("cronExpression", "0 30 2 * * ?"));
            String text = log.text();
            // With no other node, both the schedule update and the config update are logged as not
            // delivered, and the new cron is still applied on this node.
            assertTrue(text.contains("on channel LicenseOptimizer not delivered: no other node (autoDeactivationScheduleUpdated)"), text);
            assertTrue(text.contains("on channel LicenseOptimizer not delivered: no other node (configUpdated)"), text);
            assertTrue(text.contains("cron '0 30 2 * * ?'"), "re-scheduled on this node");
        }
    }
}
