package de.priritor.userdeactivator.tracker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One entry of a {@link Tracker}: a level, its creation time and free attributes. Entries are
 * stored as a JSON list in the tracker row, so the class round-trips through Jackson.
 */
public class TrackerEntry {

    /** Severity of an entry. */
    public enum Level {
        DEBUG, INFO, WARN, ERROR
    }

    /** Attribute keys most entries carry; used by their {@code name()}. */
    public enum CommonAttribute {
        /**
         * Attribute keys are stored as the constant's name, for example "USER_KEY".
         */
        USER_KEY, USER_NAME, ACTION, MESSAGE
    }

    private final Level level;
    private final long created;
    private final Map<String, String> attributes;

    /** A new entry created now. */
    public TrackerEntry(@Nonnull Level level, @Nonnull Map<String, String> attributes) {
        // The creation time is wall-clock epoch milliseconds.
        this(level, System.currentTimeMillis(), attributes);
    }

    @JsonCreator
    public TrackerEntry(@JsonProperty("level") Level level,
                        @JsonProperty("created") long created,
                        @JsonProperty("attributes") Map<String, String> attributes) {
        // The level is required even when reading JSON, so a stored entry without one fails to
        // load.
        this.level = Objects.requireNonNull(level, "level");
        this.created = created;
        // The attributes are copied, so later changes to the caller's map do not show. Insertion
        // order is kept, and null becomes an empty map.
        this.attributes = attributes == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    public Level getLevel() {
        return level;
    }

    /** Creation time in epoch milliseconds. */
    public long getCreated() {
        return created;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "TrackerEntry{level=" + level + ", created=" + created + ", attributes=" + attributes + '}';
    }
}
