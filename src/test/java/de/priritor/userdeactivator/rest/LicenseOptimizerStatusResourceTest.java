/*
 * Checks that Confluence's licence optimizer status endpoint reports inactive by default and
 * active once an administrator saves a configuration with the optimizer on. The status is read
 * afterwards as a non-admin user.
 */
package de.priritor.userdeactivator.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import standin.RunningHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Confluence's licence optimizer status follows the running configuration, which a saved configuration applies. */
class LicenseOptimizerStatusResourceTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void theStatusFollowsTheSavedConfluenceConfiguration() throws Exception {
        try (RunningHost confluence = new RunningHost("confluence")) {
            String status = confluence.rest("/license-optimizer-status/confluence");
            // The body is compared as a string, so the spacing inside the JSON must match exactly.
            assertEquals("{\"active\": false}", confluence.get(status, "admin").body());

            // The editable configuration is the config field of the frontend DTO; it is changed in
            // place and sent back whole.
            ObjectNode config = (ObjectNode) JSON.readTree(
                    confluence.get(confluence.rest("/reconfigure/frontenddto/userDeactivator"), "admin").body()).get("config");
            ObjectNode optimizer = (ObjectNode) config.get("licenseOptimizerConfiguration");
            // Confluence's optimizer settings carry the conf_ prefix.
            optimizer.put("conf_active", true);
            optimizer.put("conf_accessGroup", "confluence-users");
            ((ArrayNode) optimizer.putArray("conf_optimizedUsersGroups")).add("optimized-users");
            HttpResponse<String> saved = confluence.send("PUT", confluence.rest("/reconfigure/config/userDeactivator"), "admin",
                    config.toString());
            assertEquals(200, saved.statusCode(), saved.body());

            // Read as alice, so reading the status needs no admin rights.
            assertEquals("{\"active\": true}", confluence.get(status, "alice").body());
        }
    }
}
