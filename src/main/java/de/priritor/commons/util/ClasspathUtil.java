package de.priritor.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads text resources from the plugin's classpath.
 */
public final class ClasspathUtil {

    private static final Logger logger = LoggerFactory.getLogger(ClasspathUtil.class);

    private ClasspathUtil() {
    }

    /**
     * @param absPath absolute resource path, e.g. "/templates/emails/x.vm"
     * @return the resource decoded as UTF-8, or null if it does not exist or cannot be read
     */
    public static String readFromClasspath(String absPath) {
        // Anchored on this class, so a path without leading '/' would resolve against this
        // package.
        return readFromClasspath(absPath, ClasspathUtil.class);
    }

    /**
     * @param path   resource path; a path without leading "/" is relative to the anchor's package
     * @param anchor the class whose class loader and package resolve the path
     * @return the resource decoded as UTF-8, or null if it does not exist or cannot be read
     */
    public static String readFromClasspath(String path, Class<?> anchor) {
        try (InputStream in = anchor.getResourceAsStream(path)) {
            // A missing resource gives null rather than an exception, so callers must handle null.
            if (in == null) {
                logger.warn("Resource {} not found on the classpath", path);
                return null;
            }
            // Reads the whole resource into memory. Bytes that are not valid UTF-8 become
            // replacement characters instead of failing.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("Reading resource {} failed", path, e);
            return null;
        }
    }
}
