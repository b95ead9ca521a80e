package de.priritor.reconfigure;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.util.ClasspathUtil;
import de.priritor.commons.validate.api.JsonSerializationFailedException;

import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Response;

/**
 * Shared helpers of the configuration framework: the one JSON mapper, the no-cache header and
 * JSON responses.
 */
public final class Utils {

    /**
     * The one mapper shared by the framework; modules and mixins registered on it apply to every
     * later use.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * "no-cache, no-store, must-revalidate", built without the JAX-RS runtime so it can be created
     * at class load.
     */
    public static final CacheControl CC_NO_CACHE = createNoCache();

    private Utils() {
    }

    /**
     * Every response shares this instance. CacheControl is mutable, so callers must not change it.
     */
    private static CacheControl createNoCache() {
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoCache(true);
        cacheControl.setNoStore(true);
        cacheControl.setMustRevalidate(true);
        return cacheControl;
    }

    /**
     * Returns the shared instance itself. Configuring it changes serialization for every caller of
     * toJson.
     */
    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    /**
     * @return the object as JSON, written with the shared mapper
     * @throws JsonSerializationFailedException if the object cannot be serialized
     */
    public static String toJson(Object object) {
        try {
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new JsonSerializationFailedException(e);
        }
    }

    /**
     * @return 200 with the entity as JSON (null becomes the JSON literal null), not cacheable
     */
    public static Response toOkResponse(Object entity) {
        // toJson runs before the response is built, so a serialization failure throws here instead
        // of producing a partial 200.
        return Response.ok(toJson(entity)).cacheControl(CC_NO_CACHE).build();
    }

    /**
     * @param path absolute classpath path
     * @return the resource as UTF-8 text, or null if it does not exist
     */
    public static String readFromClasspath(String path) {
        // Anchored on this class, so a relative path would resolve against this package.
        return ClasspathUtil.readFromClasspath(path, Utils.class);
    }
}
