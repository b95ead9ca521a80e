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

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Manager for the tracking persistence to the AO database. This class provides access to the interface for reading and
 * writing of track records by using abstractions from the technical implementation of the AO functionality.
 * </p>
 */
public class TrackerManagerBackup {

    // === Constants ============================================================================

    private static final Logger log = LoggerFactory.getLogger(TrackerManagerBackup.class);

    /**
     * Type of object representing the aggregation of {@link TrackerEntry}.
     */
    private static final JavaType ENTRIES_TYPE = GlobalObjectMapper.OBJECT_MAPPER.getTypeFactory()
            .constructCollectionType(List.class, TrackerEntry.class);

    // === Instance Variables ===================================================================

    /**
     * SQL condition for queries involving search by a pattern within the JSON field of the entries. Reusable across
     * different types of queries.
     */
    private final AtomicReference<String> SQL_JSON_SEARCH_CONDITION = new AtomicReference<>();

    /**
     * SQL condition for queries involving search by a pattern within the field of custom ID. Reusable across
     * different types of queries.
     */
    private final AtomicReference<String> SQL_CUSTOM_ID_SEARCH_CONDITION = new AtomicReference<>();

    /**
     * The AO (Active Objects) instance.
     */
    private final ActiveObjects ao;

    // === Constructors =========================================================================

    @Inject
    public TrackerManagerBackup(@ComponentImport ActiveObjects activeObjects) {
        this.ao = activeObjects;
    }

    // === Methods ==============================================================================

    // === Methods for creation of new tracker ===

    /**
     * Creates a new tracker with the specified parameters. A new {@link TrackerEntry} is created here. Then this entry
     * is used to create the new {@link Tracker} in DB.
     *
     * @param customId   A custom ID to assign to the tracker. If {@code null}, the custom ID will be generated randomly
     *                   as {@link UUID}. It is expected, that the custom ID will be globally unique. Otherwise, the
     *                   future operations may lead to inconsistent behavior.
     * @param level      The level of the entry
     * @param attributes Attributes associated with the entry. Null or empty attributes are not allowed
     * @return The newly created Tracker object if the operation was successful, otherwise an empty optional
     */
    public Optional<Tracker> addEntryToNewTracker(@Nullable String customId,
                                                  @Nonnull TrackerEntry.Level level,
                                                  @Nonnull Map<String, String> attributes) {

        // The null check runs even though the parameter is annotated non-null, since the
        // annotation is not enforced at runtime; an empty map is rejected as well, so every stored
        // tracker starts with a non-empty entry.
        if (attributes == null || attributes.isEmpty()) {
            log.warn("Adding entry to the new tracker failed as the attributes are empty.");
            return Optional.empty();
        }
        TrackerEntry entry = new TrackerEntry(level, attributes);

        // A null custom ID becomes a random UUID string; a caller-supplied ID is stored as given,
        // and nothing here checks that it is unique.
        String usedCustomId = customId == null ? UUID.randomUUID().toString() : customId;
        // The entry's creation time is used for both CREATED and UPDATED, so a new tracker's two
        // timestamps are equal.
        final long timeValue = entry.getCreated();
        List<TrackerEntry> entries = Collections.singletonList(entry);
        // Serialization happens before the transaction, so a JSON failure returns empty without
        // touching the database.
        final Optional<String> entriesJson = GlobalObjectMapper.serializeToJson(entries);
        if (!entriesJson.isPresent()) {
            // We cannot create a tracker correctly because we failed to write JSON of the entries.
            return Optional.empty();
        }

        // The returned Tracker is built from the local list and values rather than read back from
        // the row; only the generated ID comes from the database.
        return ao.executeInTransaction(() -> {
            AoTracker aoTracker = ao.create(AoTracker.class,
                    new DBParam("CUSTOM_ID", usedCustomId),
                    new DBParam("CREATED", timeValue),
                    new DBParam("UPDATED", timeValue),
                    new DBParam("ENTRIES_JSON", entriesJson.get()));
            aoTracker.save();
            return Optional.of(new Tracker(aoTracker.getID(),
                    usedCustomId,
                    timeValue,
                    timeValue,
                    entries));
        });
    }

    /**
     * Creates a new tracker with the specified parameters. A new {@link TrackerEntry} is created here. Then this entry
     * is used to create the new {@link Tracker} in DB. The ID of the tracker is generated randomly as {@link UUID}.
     *
     * @param level      The level of the entry
     * @param attributes Attributes associated with the entry. Null or empty attributes are not allowed
     * @return The newly created Tracker object if the operation was successful, otherwise an empty optional
     */
    public Optional<Tracker> addEntryToNewTracker(@Nonnull TrackerEntry.Level level,
                                                  @Nonnull Map<String, String> attributes) {
        return addEntryToNewTracker(null, level, attributes);
    }

    // === Methods for adding an entry to existing tracker ===

    /**
     * Adds an entry to the existing tracker specified by the tracker ID.
     *
     * @param trackerId  ID of the tracker to add entry to
     * @param level      The level of the entry
     * @param attributes Attributes associated with the entry. Null or empty attributes are not allowed
     * @return The updated Tracker object if the operation was successful, otherwise an empty optional
     */
    public Optional<Tracker> addEntry(int trackerId,
                                      @Nonnull TrackerEntry.Level level,
                                      @Nonnull Map<String, String> attributes) {
        return addEntry(trackerId, null, level, attributes, false);
    }

    /**
     * Adds an entry to the existing tracker specified by the custom ID.
     *
     * @param customId   Custom ID of the tracker to add entry to
     * @param level      The level of the entry
     * @param attributes Attributes associated with the entry. Null or empty attributes are not allowed
     * @return The updated Tracker object if the operation was successful, otherwise an empty optional
     */
    public Optional<Tracker> addEntry(@Nonnull String customId,
                                      @Nonnull TrackerEntry.Level level,
                                      @Nonnull Map<String, String> attributes) {
        return addEntry(null, customId, level, attributes, false);
    }

    /**
     * Adds an entry to new or existing tracker specified by the custom ID. If a tracker with the custom ID exists,
     * an entry is added to it, otherwise, a new Tracker is created.
     *
     * @param customId   The custom ID of the tracker to add entry to
     * @param level      The level of the entry
     * @param attributes Attributes associated with the entry. Null or empty attributes are not allowed
     * @return The updated Tracker object if the operation was successful, otherwise an empty optional
     */
    public Optional<Tracker> addEntryToNewOrExistingTracker(@Nonnull String customId,
                                                            @Nonnull TrackerEntry.Level level,
                                                            @Nonnull Map<String, String> attributes) {
        return addEntry(null, customId, level, attributes, true);
    }

    /**
     * Adds an entry to the tracker specified by the tracker ID or custom ID
     *
     * @param trackerId               ID of the tracker to add entry to (if null, customId is used to find the tracker)
     * @param customId                Custom ID of the tracker to add entry to (if null, trackerId is used to find
     *                                the tracker)
     * @param level                   The level of the entry
     * @param attributes              Attributes associated with the entry. Null or empty attributes are not allowed
     * @param forceCreatingNewTracker If {@code true}, a new tracker will be created with the provided {@code customId}
     *                                if it does not exist; If {@code false}, a new tracker must not be created and
     *                                the entry will not be added
     * @return The updated Tracker object if the operation was successful, otherwise an empty optional
     */
    private synchronized Optional<Tracker> addEntry(Integer trackerId,
                                       String customId,
                                       @Nonnull TrackerEntry.Level level,
                                       @Nonnull Map<String, String> attributes,
                                       boolean forceCreatingNewTracker) {
        // At least one key is required; when both are given, the numeric ID takes precedence and
        // the custom ID is ignored.
        if (trackerId == null && customId == null) {
            log.warn("Adding entry to the existing tracker failed as both: 'existingTrackerId' and 'trackerCustomId' are null.");
            return Optional.empty();
        }
        if (attributes == null || attributes.isEmpty()) {
            log.warn("Adding entry to the existing tracker failed as the attributes are empty.");
            return Optional.empty();
        }

        return ao.executeInTransaction(() -> {
            AoTracker aoTracker;
            if (trackerId == null) {
                // An empty result means either no match or several rows sharing the custom ID;
                // with forceCreatingNewTracker a duplicate custom ID therefore leads to yet
                // another tracker with that ID.
                Optional<AoTracker> optionalAoTracker = getAoTracker(customId);
                if (!optionalAoTracker.isPresent()) {
                    // Tracker was not found

                    if (forceCreatingNewTracker) {
                        // Create a new Tracker with the given custom ID.
                        return addEntryToNewTracker(customId, level, attributes);
                    } else {
                        // No tracker can be used and creating a new one is not allowed.
                        log.warn("Adding entry to the existing tracker failed because of inability "
                                + "to retrieve accurate tracker. Custom id: {}", customId);
                        return Optional.empty();
                    }
                }
                // Tracker found
                aoTracker = optionalAoTracker.get();
            } else {
                // The ID lookup returns empty silently, with no log message, unlike the custom ID
                // path.
                aoTracker = ao.get(AoTracker.class, trackerId);
                if (aoTracker == null) {
                    return Optional.empty();
                }
            }
            final Optional<List<TrackerEntry>> optionalEntries =
                    GlobalObjectMapper.deserializeFromJson(aoTracker.getEntriesJson(), ENTRIES_TYPE);
            // Here we can be sure that it is not null as we have checked the JSON on adding the tracker.
            List<TrackerEntry> entries = optionalEntries.get();
            TrackerEntry entry = new TrackerEntry(level, attributes);
            // Appending assumes the deserialized list is mutable; Jackson produces an ArrayList
            // for a List target.
            entries.add(entry);
            Optional<String> entriesJson = GlobalObjectMapper.serializeToJson(entries);
            if (!entriesJson.isPresent()) {
                // We cannot create a tracker correctly because we failed to write JSON of the entries.
                return Optional.empty();
            }
            // UPDATED takes the new entry's creation time, so it tracks the last entry added,
            // while CREATED stays as first set.
            aoTracker.setUpdated(entry.getCreated());
            aoTracker.setEntriesJson(entriesJson.get());
            aoTracker.save();
            return Optional.of(new Tracker(aoTracker.getID(),
                    aoTracker.getCustomId(),
                    aoTracker.getCreated(),
                    aoTracker.getUpdated(),
                    entries));
        });
    }

    // === Methods for getting one tracker or its data ===

    /**
     * Retrieves a tracker by its ID
     *
     * @param trackerId The ID of the tracker (not the custom identifier string). Different from the return value
     *                  of {@link Tracker#getCustomId()}
     * @return Optional containing the Tracker object if found, otherwise empty
     */
    public Optional<Tracker> getTracker(int trackerId) {
        // Only the fetch runs in the transaction; the entity's getters are read after it has
        // returned.
        final AoTracker aoTracker = ao.executeInTransaction(() -> ao.get(AoTracker.class, trackerId));
        if (aoTracker == null) {
            return Optional.empty();
        }
        final Optional<List<TrackerEntry>> entries =
                GlobalObjectMapper.deserializeFromJson(aoTracker.getEntriesJson(), ENTRIES_TYPE);
        return Optional.of(new Tracker(aoTracker.getID(),
                aoTracker.getCustomId(),
                aoTracker.getCreated(),
                aoTracker.getUpdated(),
                // Here we can be sure that it is not null as we have checked the JSON on adding the tracker.
                entries.get()));
    }

    /**
     * Retrieves a tracker by its custom identifier string. This custom identifier string is provided when the tracker
     * is created and is expected to be used for searching and identifying tracker.
     *
     * @param customId The custom identifier string of the tracker (the custom ID)
     * @return Optional containing the Tracker object if found, otherwise empty
     */
    public Optional<Tracker> getTracker(@Nonnull String customId) {
        final Optional<AoTracker> optionalAoTracker = getAoTracker(customId);
        if (!optionalAoTracker.isPresent()) {
            return Optional.empty();
        }
        final AoTracker aoTracker = optionalAoTracker.get();
        final Optional<List<TrackerEntry>> entries =
                GlobalObjectMapper.deserializeFromJson(aoTracker.getEntriesJson(), ENTRIES_TYPE);
        return Optional.of(new Tracker(aoTracker.getID(),
                aoTracker.getCustomId(),
                aoTracker.getCreated(),
                aoTracker.getUpdated(),
                // Here we can be sure that it is not null as we have checked the JSON on adding the tracker.
                entries.get()));
    }

    /**
     * Retrieves a list of {@link Tracker} by part of its custom ID.
     *
     * @param offset            The offset from the start of the result set
     * @param limit             The maximum number of results to retrieve
     * @param sortAscending     Whether to sort the results in ascending order (descending otherwise)
     * @param sortByCreated     Whether to sort by the time of the first entry of the Tracker ("created" field)
     *                          rather than time of last entry ("updated" field).
     * @param customIdSubstring The substring of the custom ID of trackers to search for.
     *                          May contain SQL LIKE pattern symbols.
     * @return List of {@link Tracker} objects matching search criteria
     */
    public List<Tracker> getTrackersByCustomId(int offset,
                                               int limit,
                                               boolean sortAscending,
                                               boolean sortByCreated,
                                               @Nonnull String customIdSubstring) {
        // The substring is not escaped, so any % or _ it holds acts as a wildcard; matching is
        // case-insensitive through UPPER on both sides.
        return executePaginatedQuery(offset, limit, sortByCreated, sortAscending,
                getSqlLikeCondition(SQL_CUSTOM_ID_SEARCH_CONDITION, "CUSTOM_ID"),
                // Match the pattern anywhere within the field
                "%" + customIdSubstring + "%");
    }

    /**
     * Retrieves the DB ID of a {@link Tracker} by its custom ID
     *
     * @param customId The custom ID of the tracker
     * @return Optional containing the ID of the tracker
     */
    public Optional<Integer> getTrackerId(@Nonnull String customId) {
        Optional<AoTracker> tracker = getAoTracker(customId);
        return tracker.isPresent() ? Optional.of(tracker.get().getID()) : Optional.empty();
    }

    /**
     * Retrieves the custom ID of a {@link Tracker} by its DB ID
     *
     * @param trackerId The ID of the tracker
     * @return Optional containing the custom ID of the tracker
     */
    public Optional<String> getTrackerCustomId(int trackerId) {
        AoTracker tracker = ao.executeInTransaction(() -> ao.get(AoTracker.class, trackerId));
        return Optional.ofNullable(tracker)
                .map(AoTracker::getCustomId);
    }

    /**
     * Retrieves the AoTracker by the tracker customId. The method returns {@link Optional#empty()} if
     * the tracker cannot be uniquely determined.
     *
     * @param customId The custom ID of the tracker
     * @return Optional containing the Active Objects object of the tracker, otherwise empty
     */
    private Optional<AoTracker> getAoTracker(@Nonnull String customId) {
        // The customId is bound as a parameter, so it is compared literally, not as a LIKE
        // pattern.
        AoTracker[] aoTrackers = ao.executeInTransaction(() -> ao.find(AoTracker.class,
                Query.select()
                        .where("CUSTOM_ID = ?", customId)));
        // Zero rows and more than one row both give empty, so callers cannot tell a missing
        // tracker from a duplicated custom ID.
        return aoTrackers.length == 1 ? Optional.of(aoTrackers[0]) : Optional.empty();
    }

    /**
     * Retrieves a list of {@link Tracker}s by a pattern of JSON entries.
     *
     * @param offset    The offset from the start of the result set
     * @param limit     The maximum number of results to retrieve
     * @param sortAscending Whether to sort the results in ascending order (descending otherwise)
     * @param sortByCreated Whether to sort by the time of the first entry of the Tracker ("created" field)
     *                      rather than time of last entry ("updated" field).
     * @param entriesJsonContentPattern The string representation of the searched JSON content.
     *                                  May contain SQL LIKE pattern symbols. If {@code null}, no filter is applied.
     * @return List of {@link Tracker} objects matching search criteria
     */
    public List<Tracker> getTrackersByJsonEntries(int offset,
                                                  int limit,
                                                  boolean sortAscending,
                                                  boolean sortByCreated,
                                                  @Nullable String entriesJsonContentPattern) {
        if (entriesJsonContentPattern == null) {
            return executePaginatedQuery(offset, limit, sortByCreated, sortAscending,
                    null);
        }
        return executePaginatedQuery(offset, limit, sortByCreated, sortAscending,
                getSqlLikeCondition(SQL_JSON_SEARCH_CONDITION, "ENTRIES_JSON"),
                // Match the pattern anywhere within the field
                "%" + entriesJsonContentPattern + "%");
    }

    private List<Tracker> executePaginatedQuery(int offset, int limit,
                                                boolean sortByCreated, boolean sortAscending,
                                                String whereClause,
                                                Object... whereClauseParameters) {
        // The trailing space separates the column name from the ASC or DESC keyword.
        String fieldNamePrefix = sortByCreated ? "CREATED " : "UPDATED ";
        String dbOrder = fieldNamePrefix + (sortAscending ? "ASC" : "DESC");
        // Offset and limit are applied after ordering, so page boundaries are only stable while
        // the sort column is unchanged; an offset of 10 with limit 5 returns rows 11 to 15 in that
        // order.
        final Query query = Query.select()
                .order(dbOrder)
                .offset(offset)
                .limit(limit)
                .where(whereClause == null ? null : whereClause,
                        whereClause == null ? null : whereClauseParameters);
        AoTracker[] aoTrackers = ao.executeInTransaction(() -> ao.find(AoTracker.class, query));
        if (aoTrackers.length == 0) {
            return Collections.emptyList();
        }
        final List<Tracker> trackers = Stream.of(aoTrackers)
                .map(t -> {
                    final Optional<List<TrackerEntry>> entries =
                            GlobalObjectMapper.deserializeFromJson(t.getEntriesJson(), ENTRIES_TYPE);
                    return new Tracker(t.getID(), t.getCustomId(), t.getCreated(), t.getUpdated(),
                            // Here we can be sure that it is not null as we have checked the JSON
                            // on adding the tracker.
                            entries.get());
                })
                .collect(Collectors.toList());
        return trackers;
    }

    /**
     * Retrieves a list of {@link Tracker} objects with maximum specified limit.
     *
     * @param offset    The offset from the start of the result set
     * @param limit     The maximum number of results to retrieve
     * @param sortAscending Whether to sort the results in ascending order (descending otherwise)
     * @param sortByCreated Whether to sort by the time of the first entry of the Tracker ("created" field)
     *                      rather than time of last entry ("updated" field).
     * @return List of {@link Tracker} objects with maximum specified limit
     */
    public List<Tracker> getTrackers(int offset, int limit, boolean sortAscending, boolean sortByCreated) {
        return getTrackersByJsonEntries(offset, limit, sortAscending, sortByCreated, null);
    }

    /**
     * Retrieves a list of {@link Tracker} objects with maximum specified limit.
     *
     * @param offset    The offset from the start of the result set
     * @param limit     The maximum number of results to retrieve
     * @param sortAscending Whether to sort the results in ascending order (descending otherwise)
     * @return List of {@link Tracker} objects with maximum specified limit
     */
    public List<Tracker> getTrackers(int offset, int limit, boolean sortAscending) {
        return getTrackers(offset, limit, sortAscending, false);
    }

    private String getSqlLikeCondition(AtomicReference<String> container, String fieldName) {
        if (container.get() == null) {
            // The condition is built once per container and cached; compareAndSet means concurrent
            // first callers store only the first string, and all of them compute the same text
            // anyway.
            container.compareAndSet(null, ao.moduleMetaData().getDatabaseType() == DatabaseType.MYSQL
                    // MySQL field names are left unquoted
                    ? "UPPER(" + fieldName + ") LIKE UPPER(?)"
                    : "UPPER(\"" + fieldName + "\") LIKE UPPER(?)");
        }
        return container.get();
    }
}
