/*
 * Tests the configuration framework's REST endpoints against one "jira" RunningHost, which is
 * started once before all tests and closed after them, so both tests share its state. The nextRun
 * helper sends a cron expression and returns the parsed answer. The first test compares that
 * answer with a next 02:00 computed locally in a zone set for the test, and then checks two
 * invalid expressions. The second test checks the status code of the configuration endpoint for
 * three kinds of caller.
 */
package de.priritor.reconfigure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.RunningHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The configuration framework's REST as the host serves it: cron next run and the privilege check.
 */
class ReconfigureRestTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Shared by both tests; assigned in start and closed in stop.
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

    /**
     * PUTs {"cronExpression": ...} as admin and fails unless the status is 200, so invalid
     * expressions must still come back as 200. The body is the failure message, so a broken call
     * shows the server's answer; callers read the "status" and "nextRun" fields from the returned
     * tree.
     */
    private static JsonNode nextRun(String cronExpression) throws Exception {
        HttpResponse<String> response = jira.send("PUT", jira.rest("/cronexpression/nextrun/userDeactivator"), "admin",
                MAPPER.writeValueAsString(java.util.Map.of("cronExpression", cronExpression)));
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }

    @Test
    void nextRunIsTheNextMatchInTheDefaultTimeZoneAndMinusOneForAMalformedExpression() throws Exception {
        // The default zone is JVM-wide, so the finally block puts it back; otherwise later tests
        // in the same JVM would run in the changed zone.
        TimeZone original = TimeZone.getDefault();
        try {
            // A zone off UTC by a half hour, so a next run computed in UTC would be seen.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            ZoneId zone = ZoneId.of("Asia/Kolkata");
            ZonedDateTime now = ZonedDateTime.now(zone);
            ZonedDateTime expected = now.toLocalDate().atTime(2, 0).atZone(zone);
            // isAfter is strict, so at exactly 02:00:00 the next run is tomorrow. Example: at
            // 01:30 local time the expected value is today at 02:00; at 02:10 it is 02:00 on the
            // next day.
            if (!expected.isAfter(now)) {
                expected = expected.plusDays(1);
            }

            JsonNode next = nextRun("0 0 2 * * ?");
            assertEquals("ok", next.get("status").asText());
            // The endpoint gives the next run as epoch milliseconds, so the expected instant is
            // compared in that unit.
            assertEquals(expected.toInstant().toEpochMilli(), next.get("nextRun").asLong());
        } finally {
            TimeZone.setDefault(original);
        }
        // These run after the zone is restored: hour 25 is outside the cron range and free text is
        // not a cron expression, and both give -1 instead of an error status.
        assertEquals(-1, nextRun("0 0 25 * * ?").get("nextRun").asLong());
        assertEquals(-1, nextRun("every night").get("nextRun").asLong());
    }

    @Test
    void onlyASystemAdministratorGetsTheConfiguration() throws Exception {
        String config = jira.rest("/reconfigure/config/userDeactivator");
        assertEquals(200, jira.get(config, "admin").statusCode());

        HttpResponse<String> alice = jira.get(config, "alice");
        assertEquals(403, alice.statusCode());
        assertEquals("InsufficientUserPrivilegeException", MAPPER.readTree(alice.body()).get("type").asText());

        // A null user sends no credentials, giving 401 and not the 403 a known but unprivileged
        // user gets.
        assertEquals(401, jira.get(config, null).statusCode());
    }
}
