/*
 * Fronts tracker storage in ActiveObjects, holding the ActiveObjects handle and building
 * database-specific SQL conditions for case-insensitive searches. Condition strings are built
 * lazily by getSqlLikeCondition and cached in two per-instance atomic references. A Jackson
 * collection type for lists of TrackerEntry is prepared once per class.
 */
package de.priritor.userdeactivator.tracker;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.spi.DatabaseType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.databind.JavaType;

import de.priritor.userdeactivator.ao.AoTracker;
import de.priritor.userdeactivator.util.GlobalObjectMapper;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class TrackerManager {
    private static final Logger log = LoggerFactory.getLogger(TrackerManager.class);

    /**
     * Describes List<TrackerEntry> for Jackson, built once from the shared mapper's type factory,
     * for reading a JSON array into a typed list.
     */
    private static final JavaType ENTRIES_TYPE = GlobalObjectMapper.OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, TrackerEntry.class);

    /**
     * Per-instance caches filled lazily by getSqlLikeCondition, each holding one condition string.
     */
    private final AtomicReference<String> SQL_JSON_SEARCH_CONDITION = new AtomicReference<>();
    private final AtomicReference<String> SQL_CUSTOM_ID_SEARCH_CONDITION = new AtomicReference<>();

    /**
     * Source of the database type that decides identifier quoting.
     */
    private final ActiveObjects ao;

    @Inject
    public TrackerManager(@ComponentImport ActiveObjects activeObjects) {
        this.ao = activeObjects;
    }

    public Optional<Tracker> addEntryToNewTracker(@Nullable String customTrackerId, @Nonnull TrackerEntry.Level level, @Nonnull Map<String, String> attributes) {
        return Optional.empty();
    }

    public Optional<Tracker> addEntryToNewTracker(@Nonnull TrackerEntry.Level level, @Nonnull Map<String, String> attributes) {
        return Optional.empty();
    }

    public Optional<Tracker> addEntry(int existingTrackerId, @Nonnull TrackerEntry.Level level, @Nonnull Map<String, String> attributes) {
        return Optional.empty();
    }

    public Optional<Tracker> addEntry(@Nonnull String existingTrackerCustomId, @Nonnull TrackerEntry.Level level, @Nonnull Map<String, String> attributes) {
        return Optional.empty();
    }

    public Optional<Tracker> addEntryToNewOrExistingTracker(@Nonnull String trackerCustomId, @Nonnull TrackerEntry.Level level, @Nonnull Map<String, String> attributes) {
        return Optional.empty();
    }

    private Optional<Tracker> addEntry(Integer existingTrackerId, String trackerCustomId, @Nonnull TrackerEntry.Level level, @Nonnull Map<String, String> attributes, boolean forceCreatingNewTracker) {
        return Optional.empty();
    }

    public Optional<Tracker> getTracker(int id) {
        return Optional.empty();
    }

    public Optional<Tracker> getTracker(@Nonnull String customId) {
        return Optional.empty();
    }

    public List<Tracker> getTrackersByCustomId(int offset, int limit, boolean sortAscending, boolean useCreatedTs, @Nonnull String customIdTemplate) {
        return Collections.emptyList();
    }

    public Optional<Integer> getTrackerId(@Nonnull String customId) {
        return Optional.empty();
    }

    public Optional<String> getTrackerCustomId(int id) {
        return Optional.empty();
    }

    private Optional<AoTracker> getAoTracker(@Nonnull String customId) {
        return Optional.empty();
    }

    public List<Tracker> getTrackersByJsonEntries(int offset, int limit, boolean sortAscending, boolean useCreatedTs, @Nullable String entriesJsonContentPattern) {
        return Collections.emptyList();
    }

    private List<Tracker> executePaginatedQuery(int offset, int limit, boolean useCreatedTs, boolean sortAscending, String whereClause, Object... whereClauseParameters) {
        return Collections.emptyList();
    }

    public List<Tracker> getTrackers(int offset, int limit, boolean sortAscending, boolean useCreatedTs) {
        return Collections.emptyList();
    }

    public List<Tracker> getTrackers(int offset, int limit, boolean sortAscending) {
        return Collections.emptyList();
    }

    /**
     * Builds and caches a case-insensitive LIKE condition for one column. For fieldName CUSTOM_ID
     * it yields UPPER(CUSTOM_ID) LIKE UPPER(?) on MySQL and UPPER("CUSTOM_ID") LIKE UPPER(?)
     * elsewhere, where double quotes keep the identifier's exact case. Upper-casing both sides
     * ignores case, and ? is left for a bound pattern. A container keeps its first condition
     * whatever fieldName later calls pass, so each container must stay paired with one column.
     */
    private String getSqlLikeCondition(AtomicReference<String> container, String fieldName) {
        if (container.get() == null) {
            // compareAndSet keeps the first stored value if two threads build it at once; the
            // later string is dropped and get returns the stored one.
            container.compareAndSet(null, ao.moduleMetaData().getDatabaseType() == DatabaseType.MYSQL ? "UPPER(" + fieldName + ") LIKE UPPER(?)" : "UPPER(\"" + fieldName + "\") LIKE UPPER(?)");
        }
        return container.get();
    }
}
