package de.priritor.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.priritor.commons.validate.api.JsonSerializationFailedException;

/**
 * JSON helpers backed by one shared Jackson mapper.
 */
public final class JSONUtil {

    /**
     * JavaTimeModule lets java.time values serialize. The mapper is shared by every call, so it
     * must not be reconfigured after first use.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

    private JSONUtil() {
    }

    /**
     * @return the object serialized as JSON
     * @throws JsonSerializationFailedException if Jackson cannot serialize the object
     */
    public static String asJson(Object object) {
        try {
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new JsonSerializationFailedException(e);
        }
    }

    /**
     * @return true if the text is one complete JSON value; false for null or unparsable text
     */
    public static boolean isValidJson(String json) {
        if (json == null) {
            return false;
        }
        try {
            // Without FAIL_ON_TRAILING_TOKENS, "{} x" would pass, because parsing stops after the
            // first value.
            JsonNode node = OBJECT_MAPPER.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(json);
            // Empty or whitespace-only text yields null or a missing node, which counts as
            // invalid.
            return node != null && !node.isMissingNode();
        } catch (JsonProcessingException e) {
            return false;
        }
    }
}
