package de.priritor.atlasuser.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.user.AtlasUser;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Computes what changed between two states of a user.
 */
public final class DiffUtil {

    private DiffUtil() {
    }

    /**
     * Compares the attributes of the two users. Each attribute whose values differ becomes a field
     * named after the attribute, holding {"from": [...], "to": [...]} with the sorted values (an
     * absent attribute shows as null). A changed reference (another directory or find-by value)
     * shows under "reference" the same way.
     *
     * @return The differences, or null if either user is missing or nothing differs.
     */
    @Nullable
    public static JsonNode diff(@Nullable AtlasUser initial, @Nullable AtlasUser resulting) {
        if (initial == null || resulting == null) {
            return null;
        }

        final JsonNodeFactory factory = JsonNodeFactory.instance;
        final ObjectNode diff = factory.objectNode();

        // String.valueOf turns a null reference into "null", so two null references compare equal
        // and a null on one side only counts as a change.
        final String initialReference = String.valueOf(initial.getReference());
        final String resultingReference = String.valueOf(resulting.getReference());
        if (!initialReference.equals(resultingReference)) {
            final ObjectNode change = diff.putObject("reference");
            change.put("from", initialReference);
            change.put("to", resultingReference);
        }

        final Map<String, Set<String>> from = initial.getAttributes();
        final Map<String, Set<String>> to = resulting.getAttributes();
        // The union of both key sets, sorted, so an attribute present on one side only is still
        // compared and the diff fields come out in key order.
        final Set<String> keys = new TreeSet<>(from.keySet());
        keys.addAll(to.keySet());
        for (String key : keys) {
            final Set<String> fromValues = from.get(key);
            final Set<String> toValues = to.get(key);
            // Set.equals compares contents only, so the same values in another order or set type
            // are no change.
            if (Objects.equals(normalize(fromValues), normalize(toValues))) {
                continue;
            }
            final ObjectNode change = diff.putObject(key);
            change.set("from", toArray(factory, fromValues));
            change.set("to", toArray(factory, toValues));
        }

        // Null rather than an empty object, so callers can test for "nothing changed" by null
        // alone.
        return diff.size() == 0 ? null : diff;
    }

    /**
     * A missing attribute and one without values are the same for the diff.
     */
    private static Set<String> normalize(@Nullable Set<String> values) {
        return values == null ? Collections.emptySet() : values;
    }

    private static JsonNode toArray(JsonNodeFactory factory, @Nullable Set<String> values) {
        if (values == null) {
            return factory.nullNode();
        }
        final ArrayNode array = factory.arrayNode();
        // Sorting makes equal sets give equal arrays, e.g. {"b", "a"} becomes ["a", "b"].
        new TreeSet<>(values).forEach(array::add);
        return array;
    }
}
