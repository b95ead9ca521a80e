package de.priritor.commons.license;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read access to the plugin's build properties in the classpath resource <code>/plugin.properties</code>
 * (plugin key, version, build timestamp, frontend definition path). The file is read once, at class load.
 */
public final class PluginProperties {

    private static final Logger logger = LoggerFactory.getLogger(PluginProperties.class);

    private static final String PROPERTIES_FILE_PATH = "/plugin.properties";

    /**
     * Shared by all callers and filled only by the static block below.
     */
    private static final Properties properties = new Properties();

    static {
        // A missing file is logged; every key then reads as null.
        try (InputStream in = PluginProperties.class.getResourceAsStream(PROPERTIES_FILE_PATH)) {
            if (in == null) {
                logger.warn("'{}' not found on the classpath", PROPERTIES_FILE_PATH);
            } else {
                properties.load(in);
            }
        } catch (IOException e) {
            // The exception is logged and not rethrown, so the class still loads. Keys not read by
            // then return null.
            logger.error("Loading '{}' failed!", PROPERTIES_FILE_PATH, e);
        }
    }

    /**
     * Only static access; no instances.
     */
    private PluginProperties() {
    }

    /**
     * @param key the property name
     * @return the value, or null if the key is absent
     */
    public static String get(String key) {
        return properties.getProperty(key);
    }
}
