/*
 * Reads /plugin.properties from the classpath once, when the class is initialized, and exposes its
 * raw values plus two boolean mode flags that are fixed at that moment.
 */
package de.priritor.userdeactivator.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accesses and allows to query the <code>/plugin.properties</code> file.
 *
 */
public class UserDeactivatorAppProperties {

    private static final Logger log = LoggerFactory.getLogger(UserDeactivatorAppProperties.class);

    private static final String PROPERTIES_FILE_PATH = "/plugin.properties";
    private static final String PROPERTY_NAME_TESTING_MODE = "isTestingMode";
    private static final String PROPERTY_NAME_OBSERVATION_MODE = "isObservationMode";

    private static final Properties properties = new Properties();

    private static final boolean TESTING_MODE;
    private static final boolean OBSERVATION_MODE;


    static {
        final InputStream is = UserDeactivatorAppProperties.class.getResourceAsStream(PROPERTIES_FILE_PATH);
        // A missing file leaves the properties empty, so both flags are false and getProperty
        // returns null for every name.
        if (is != null) {
            try {
                // A read error is only logged, and the flags are then computed from whatever was
                // loaded.
                properties.load(is);
            } catch (IOException e) {
                log.error("Loading '{}' failed!", PROPERTIES_FILE_PATH, e);
            }
        }

        // Only the exact lowercase text "true" turns a flag on; "TRUE", "yes" or a missing entry
        // give false.
        TESTING_MODE = Boolean.TRUE.toString().equals(properties.getProperty(PROPERTY_NAME_TESTING_MODE));
        OBSERVATION_MODE = Boolean.TRUE.toString().equals(properties.getProperty(PROPERTY_NAME_OBSERVATION_MODE));

    }

    public static String getProperty(final String name) {
        return properties.getProperty(name);
    }

    public static boolean isTestingMode() {
        return TESTING_MODE;
    }

    public static boolean isObservationMode() {
        return OBSERVATION_MODE;
    }
}
