package de.priritor.reconfigure.frontenddefinition;

import de.priritor.commons.license.PluginProperties;
import de.priritor.reconfigure.Utils;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class implementing this abstract class is responsible for returning the contents of the file with name
 * {@code filename} as a String. (The {@code filename} may actually contain a path, but configured roots, which may be parts of the path,
 * are not considered.)
 */
public abstract class StringLoader {

    private static final Logger logger = LoggerFactory.getLogger(StringLoader.class);

    /**
     * return a StringLoader for loading files from the Classpath rooted at "/" or frontendDefinitionPath, if set (See
     * {@link StringLoader#create(String, String)}
     *
     * @return a new StringLoader
     */
    public static StringLoader create() {
        // frontendDefinitionPath, if set, makes files on disk take precedence over those bundled
        // on the classpath.
        return create("/", PluginProperties.get("frontendDefinitionPath"));
    }

    /**
     * @param classpathBase       The path under which files will be found in the classpath, defaults to "/".
     * @param filesystemBase      if non null and not empty, causes the {@link StringLoader} to try loading files from the
     *                            filesystem at the first attempt
     * @return a new StringLoader
     */
    public static StringLoader create(@Nullable String classpathBase, @Nullable String filesystemBase) {
        if (classpathBase == null) {
            classpathBase = "/";
        }
        // An empty string counts as unset, so only the classpath is used.
        if (filesystemBase != null && !filesystemBase.isEmpty()) {
            logger.warn("Loading files from {} if available", filesystemBase);
            return new FileAndThenClassPathStringLoader(classpathBase, filesystemBase);
        } else {
            return new ClassPathStringLoader(classpathBase);
        }
    }

    public abstract String load(String identifier);

    public static class FileAndThenClassPathStringLoader extends StringLoader {
        private final String fileSystemBasePath;
        private final String basePath;

        public FileAndThenClassPathStringLoader(String basePath, String fileSystemBasePath) {
            this.basePath = basePath;
            this.fileSystemBasePath = fileSystemBasePath;
        }

        @Override
        public String load(String identifier) {
            // Both bases are joined as path segments, so a leading "/" in basePath is not taken as
            // the root.
            Path pathToFile = Paths.get(fileSystemBasePath, basePath, identifier);
            if (pathToFile.toFile().canRead()) {
                logger.warn("Loading {} from file {}", identifier, pathToFile);
                try {
                    // Bytes are decoded with the platform default charset.
                    return new String(Files.readAllBytes(pathToFile));
                } catch (IOException e) {
                    logger.warn("Failed to read data from {}, trying to read from classpath", pathToFile, e);
                }
            } else {
                logger.debug("Could not read file {}", pathToFile);
            }
            logger.debug("Reading {} from classpath", identifier);
            // Reached after both a missing file and a read failure, so the classpath copy is the
            // fallback in both cases.
            return Utils.readFromClasspath(basePath + identifier);
        }
    }


    public static class ClassPathStringLoader extends StringLoader {

        private final String basePath;

        public ClassPathStringLoader(String basePath) {
            this.basePath = basePath;
        }

        @Override
        public String load(String identifier) {
            // Plain concatenation: basePath must end with "/" unless identifier starts with one,
            // e.g. "/" + "a.json" gives "/a.json".
            return Utils.readFromClasspath(basePath + identifier);
        }
    }
}
