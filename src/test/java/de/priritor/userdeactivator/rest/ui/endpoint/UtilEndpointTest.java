/*
 * Calls the configuration UI's helper endpoints under ui/util on one Jira host that every test in
 * the class shares. It checks the status codes, the frontendState fields of the answers and the
 * host data the calls change. Because the host lives from BeforeAll to AfterAll, a group created
 * or a mail sent by one test stays for the others.
 */
package de.priritor.userdeactivator.rest.ui.endpoint;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.RunningHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The configuration UI's helper calls under ui/util on Jira. */
class UtilEndpointTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Shared by all tests; started once in start and closed in stop.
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
     * POSTs the JSON body as the given user to ui/util/ followed by the call name.
     */
    private static HttpResponse<String> post(String call, String user, String json) throws Exception {
        return jira.send("POST", jira.rest("/ui/util/" + call), user, json);
    }

    /**
     * Fails with the body as message unless the status is 200, then parses the body.
     */
    private static JsonNode ok(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    @Test
    void createGroupCreatesATrimmedGroupOnce() throws Exception {
        // The name is trimmed before the group is made: " licence-pool " becomes "licence-pool".
        assertEquals("licence-pool", ok(post("create-group", "admin", "{\"group\":\" licence-pool \"}")).get("group").asText());
        assertTrue(jira.host.data.group("licence-pool").isPresent());

        // A second create of the same name is a conflict, and a name of only blanks trims to empty
        // and is refused.
        assertEquals(409, post("create-group", "admin", "{\"group\":\"licence-pool\"}").statusCode());
        assertEquals(400, post("create-group", "admin", "{\"group\":\"  \"}").statusCode());

        // Refused for alice, and the group must not exist afterwards.
        assertEquals(403, post("create-group", "alice", "{\"group\":\"alices-group\"}").statusCode());
        assertFalse(jira.host.data.group("alices-group").isPresent());
    }

    @Test
    void isAccessGroupTellsWhetherTheGroupGrantsTheApplication() throws Exception {
        // The group name is trimmed here too; jira-software-users grants jira-software but not
        // jira-core.
        assertTrue(ok(post("is-access-group", "admin", "{\"application\":\"jira-software\",\"group\":\" jira-software-users \"}"))
                .at("/frontendState/selectedGroupHasAppAccess").asBoolean());
        assertFalse(ok(post("is-access-group", "admin", "{\"application\":\"jira-core\",\"group\":\"jira-software-users\"}"))
                .at("/frontendState/selectedGroupHasAppAccess").asBoolean());
    }

    @Test
    void checkGroupsForAppAccessKeepsOnlyTheGroupsGrantingIt() throws Exception {
        // Of the three groups only jira-servicedesk-agents grants jira-servicedesk, so it alone is
        // kept in the list.
        JsonNode state = ok(post("check-groups-for-app-access", "admin",
                "{\"application\":\"jira-servicedesk\",\"groups\":[\"optimized-users\",\"jira-servicedesk-agents\",\"jira-core-users\"]}"));
        assertEquals(List.of("jira-servicedesk-agents"),
                JSON.convertValue(state.at("/frontendState/groupsWithAppAccess"), List.class));
        // An empty groups list is refused with 400.
        assertEquals(400, post("check-groups-for-app-access", "admin", "{\"application\":\"jira-core\",\"groups\":[]}").statusCode());
    }

    @Test
    void theTestEmailGoesToTheCallingAdministrator() throws Exception {
        // The mail goes to the address of the user who made the call, and the answer reports that
        // address.
        assertEquals("admin@example.com", ok(post("soon-to-be-deactivated-test-email", "admin", "{}"))
                .at("/frontendState/soonToBeDeactivatedEmailSentTo").asText());

        Path outbox = jira.home.resolve("outbox");
        List<String> messages;
        // The outbox is read directly, keeping messages whose first line is the admin's To header;
        // the count of one holds only while nothing else in this class mails the admin.
        try (Stream<Path> files = Files.list(outbox)) {
            messages = files.map(file -> {
                try {
                    return Files.readString(file);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).filter(message -> message.startsWith("To: admin@example.com")).toList();
        }
        assertEquals(1, messages.size());
        // The subject reads "1 day", and the greeting uses the admin's display name.
        assertTrue(messages.get(0).contains("Subject: Your Atlassian account is about to expire in 1 day!"), messages.get(0));
        assertTrue(messages.get(0).contains("Dear Ada Admin,"), messages.get(0));
    }
}
