/*
 * Checks that FrontendDefinitionLoader turns root.json from the test resources into one JSON
 * document. The map's values replace placeholders, include directives are expanded, and the lambda
 * provider supplies dynamic fragments. A missing file or an include loop must end up as readable
 * content nodes in the result instead of failing the load.
 */
package de.priritor.reconfigure.frontenddefinition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FrontendDefinitionLoaderTest {

    @Test
    void includeDirectivesAreExpandedIntoOneDefinition() throws Exception {
        // Reads the definition files relative to the /frontenddefinition-test/ resource prefix.
        StringLoader loader = StringLoader.create("/frontenddefinition-test/", null);
        // Supplies JSON only for the id userBrowser and null for any other id. Its #tabId# marker
        // must come out as the map's tabId value (checked on the third tab).
        DynamicFragmentProvider dynamic = id -> id.equals("userBrowser") ? "{\"type\": \"userBrowser\", \"id\": \"#tabId#\"}" : null;

        String loaded = FrontendDefinitionLoader.loadFrontendDefinition("root.json", loader, dynamic,
                Map.of("title", "User Deactivator", "tabId", "autoDeactivation"));

        JsonNode root = new ObjectMapper().readTree(loaded);
        assertEquals("User Deactivator", root.get("title").asText());
        JsonNode tab = root.get("tabs").get(0);
        assertEquals("autoDeactivation", tab.get("id").asText());
        // The help HTML has to survive as a JSON string with its escaped quotes and trailing
        // newline intact.
        assertEquals("<p>Say \"hi\"</p>\n", tab.get("help").asText());
        JsonNode onSave = tab.get("onSave");
        assertEquals("onSave", onSave.get("name").asText());
        // Compared as compact JSON text, so both the order and the string type of the arguments
        // matter.
        assertEquals("[\"config\",\"state\"]", onSave.get("args").toString());
        assertEquals("return config.active && state.dirty;", onSave.get("code").asText());

        // Tab positions 1 to 3 follow the order of the entries in root.json.
        JsonNode missing = root.get("tabs").get(1);
        assertEquals("paragraph", missing.get("type").asText());
        // A file that cannot be found becomes a paragraph carrying the error text, and the rest of
        // the definition still loads.
        assertEquals("Failed to load file missing.json", missing.get("content").asText());

        JsonNode dynamicFragment = root.get("tabs").get(2);
        assertEquals("userBrowser", dynamicFragment.get("type").asText());
        assertEquals("autoDeactivation", dynamicFragment.get("id").asText());

        JsonNode loop = root.get("tabs").get(3);
        assertEquals("group", loop.get("type").asText());
        // When loop.json is reached again while it is already being expanded, the result is a
        // group holding a message instead of endless recursion.
        assertEquals("Already seen filename loop.json", loop.get("content").get(0).get("content").asText());
    }
}
