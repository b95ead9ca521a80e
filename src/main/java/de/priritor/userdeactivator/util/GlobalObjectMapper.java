package de.priritor.userdeactivator.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for serialization and deserialization of objects to JSON strings.
 * This class provides methods to perform these operations using a global ObjectMapper.
 * It also logs serialization and deserialization errors for debugging purposes.
 */
public final class GlobalObjectMapper {
    private static final Logger log = LoggerFactory.getLogger(GlobalObjectMapper.class);

    private GlobalObjectMapper() {
    }

    /**
     * The mapper is configured once in this initializer and shared by every caller; ObjectMapper
     * is thread-safe for reads and writes once configured, so it must not be reconfigured
     * afterwards.
     */
    public static final ObjectMapper OBJECT_MAPPER = ((Supplier<ObjectMapper>)() -> {
        ObjectMapper mapper = new ObjectMapper();
        // Support the JSR 310 ("Java 8 date/time")
        mapper.registerModule(new JavaTimeModule());
        // Include null values in the serialized output
        mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
        // Ignore unknown JSON keys on deserialization
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }).get();

    /**
     * Serialize the given object to a JSON string.
     *
     * @param value The object to serialize.
     * @return An Optional containing the JSON string if successful; otherwise, an empty Optional.
     */
    public static Optional<String> serializeToJson(Object value) {
        try {
            // Returns empty instead of throwing, so callers must check the Optional before storing
            // the result.
            return Optional.of(OBJECT_MAPPER.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            log.warn("Error when serializing to JSON. Value object: {}", value, e);
            return Optional.empty();
        }
    }

    /**
     * Serializes the given object to a JSON string. Throws an IllegalArgumentException if an error occurs.
     *
     * @param value the object to be serialized to JSON
     * @return the JSON string representation of the object
     * @throws IllegalArgumentException if an error occurs while serializing the object to JSON
     */
    public static String serializeToJsonOrThrow(Object value) throws IllegalArgumentException {
        return serializeToJsonOrThrow(value, false);
    }

    /**
     * Serializes the given object to a JSON string.
     *
     * @param value             the object to be serialized to JSON
     * @param usePrettyPrinting a flag indicating whether to use pretty printing
     *                          when generating the JSON string. If set to {@code true},
     *                          the JSON string will be formatted for human readability.
     * @return the JSON string representation of the object
     * @throws IllegalArgumentException if an error occurs while serializing the object
     */
    public static String serializeToJsonOrThrow(Object value, boolean usePrettyPrinting)
            throws IllegalArgumentException {
        try {
            return usePrettyPrinting
                    ? OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value)
                    : OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            log.warn("Error when serializing to JSON. Value object: {}", value, e);
            throw new IllegalArgumentException("Error when serializing to JSON: " + value, e);
        }
    }

    /**
     * Deserialize a given JSON string into the specified class.
     *
     * @param jsonString The JSON string to deserialize.
     * @param valueType  The class type to deserialize into.
     * @param <T>        The type of the object after deserialization.
     * @return An Optional containing the deserialized object, or an empty Optional if an error occurs.
     */
    public static <T> Optional<T> deserializeFromJson(String jsonString, Class<T> valueType) {
        try {
            return Optional.of(OBJECT_MAPPER.readValue(jsonString, valueType));
        } catch (IOException | NullPointerException e) {
            // Errors are logged with the full source JSON, which may be large or contain entry
            // attributes.
            log.error("Error when deserializing from JSON. Source JSON: {}", jsonString, e);
            return Optional.empty();
        }
    }

    /**
     * Deserialize a given JSON string into the specified JavaType.
     *
     * @param jsonString The JSON string to deserialize.
     * @param valueType  The JavaType to deserialize into.
     * @param <T>        The type of the object after deserialization.
     * @return An Optional containing the deserialized object, or an empty Optional if an error occurs.
     */
    public static <T> Optional<T> deserializeFromJson(String jsonString, JavaType valueType) {
        try {
            return Optional.of(OBJECT_MAPPER.readValue(jsonString, valueType));
        } catch (IOException | NullPointerException e) {
            log.error("Error when deserializing from JSON. Source JSON: {}", jsonString, e);
            return Optional.empty();
        }
    }

    /**
     * Deserialize a given JSON string into a JsonNode.
     *
     * @param jsonString The JSON string to deserialize.
     * @return An Optional containing the deserialized JsonNode, or an empty Optional if an error occurs.
     */
    public static Optional<JsonNode> deserializeFromJson(String jsonString) {
        try {
            return Optional.of(OBJECT_MAPPER.readTree(jsonString));
        } catch (IOException | NullPointerException e) {
            log.error("Error when deserializing from JSON. Source JSON: {}", jsonString, e);
            return Optional.empty();
        }
    }
}
