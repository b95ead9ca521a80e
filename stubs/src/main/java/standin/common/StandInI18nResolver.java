/*
 * Stand-in for the host's SAL I18nResolver: the plugin's i18n properties resource (from its
 * descriptor), texts formatted with MessageFormat.
 */
package standin.common;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInI18nResolver implements I18nResolver {
    private static final Logger log = LoggerFactory.getLogger(StandInI18nResolver.class);

    private final Properties texts = new Properties();

    /** @param baseName the descriptor's i18n resource, e.g. "i18n/userdeactivator"; may be null */
    public StandInI18nResolver(String baseName) {
        if (baseName == null || baseName.isBlank()) {
            log.warn("The plugin names no i18n resource; texts resolve to their keys");
            return;
        }
        String name = baseName.startsWith("/") ? baseName.substring(1) : baseName;
        if (name.endsWith(".properties")) {
            name = name.substring(0, name.length() - ".properties".length());
        }
        // Only this one base file is read, with no locale variants such as a _de file, unlike the
        // host, which picks the texts for the user's locale.
        for (String candidate : new String[] {"/" + name + ".properties", "/" + name.replace('.', '/') + ".properties"}) {
            try (InputStream in = StandInI18nResolver.class.getResourceAsStream(candidate)) {
                if (in != null) {
                    texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    log.info("Loaded {} i18n texts from {}", texts.size(), candidate);
                    return;
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + candidate, e);
            }
        }
        log.warn("No i18n resource {} on the classpath; texts resolve to their keys", baseName);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        String pattern = texts.getProperty(key);
        if (pattern == null) {
            return key;
        }
        try {
            return new MessageFormat(pattern).format(arguments == null ? new Object[0] : arguments);
        } catch (IllegalArgumentException e) {
            log.warn("i18n text {} is no valid message format: {}", key, e.getMessage());
            return pattern;
        }
    }
}
