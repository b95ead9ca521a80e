package de.priritor.userdeactivator.util;

import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Utility class for working with HTTP responses and caching.
 *
 * <p>The {@code HttpUtils} class provides methods for creating HTTP responses with different status codes and messages.
 * It also defines cache control settings.
 */
public class HttpUtils {
    /**
     * Cache control setting to prevent caching of the response.
     * The cache control directive specifies that no caching should occur and that the response should
     * be revalidated before it is used.
     */
    public static final CacheControl CACHE_CONTROL_NO_CACHE =
            CacheControl.valueOf("no-cache, no-store, must-revalidate");

    /**
     * Creates a Response object with a message and the specified status code.
     *
     * @param status  the status code of the response
     * @param message the message to include in the response
     * @return The created Response object
     */
    public static Response createMessageResponse(int status, String message) {
        return Response.status(status)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(MessageResponseContent.toJsonString(message))
                // Prevent caching
                .cacheControl(CACHE_CONTROL_NO_CACHE)
                .build();
    }

    /**
     * Represents the content of a message response.
     * This class encapsulates a message that can be converted to a JSON string.
     */
    private static class MessageResponseContent {
        private final String message;

        /**
         * Constructs a new MessageResponseContent instance with the specified message.
         *
         * @param message the message content
         */
        private MessageResponseContent(String message) {
            this.message = message;
        }

        /**
         * Jackson finds the message through this public getter; removing it would leave an empty
         * JSON object.
         */
        public String getMessage() {
            return message;
        }

        /**
         * Converts the given message into a JSON string representation.
         *
         * @param message the message to be converted into a JSON string
         * @return the JSON string representation of the message
         * @throws IllegalStateException if the response could not be serialized
         */
        public static String toJsonString(String message) {
            return GlobalObjectMapper.serializeToJson(new MessageResponseContent(message))
                    .orElseThrow(() -> new IllegalStateException("Not able to serialize response"));
        }
    }
}
