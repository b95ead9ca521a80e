/*
 * Keeps each user's latest activity timestamp, and the recent failed login timestamps of disabled
 * users, in memory, and writes them out from a job that the scheduler repeats every minute.
 * Activity arrives through updateLastActivity. It is read back from the cache or, on a miss, from
 * user attributes, and that read can also seed the cache. When the plugin is enabled, failed
 * attempts are reloaded from ActiveObjects rows, and each flush merges the cache and the rows in
 * both directions. Every insert or update of an activity timestamp goes through merge with
 * Math::max, so a stored value never decreases.
 */
package de.priritor.userdeactivator.lastactivity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.Schedule;
import com.fasterxml.jackson.databind.JavaType;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.userdeactivator.ao.AoFailedLoginAttempt;
import de.priritor.userdeactivator.lastactivity.update.Gate;
import de.priritor.userdeactivator.scheduler.SchedulerManager;
import de.priritor.userdeactivator.scheduler.SchedulerManagerJob;
import de.priritor.userdeactivator.util.GlobalObjectMapper;
import de.priritor.userdeactivator.util.PluginEnabledEventListener;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches the last activity timestamp of each user and failed login attempts of disabled users, and periodically
 * flushes them to the user attributes and the DB.
 */
@Named
public class UserLastActivityCache extends PluginEnabledEventListener implements SchedulerManagerJob {

    private static final Logger log = LoggerFactory.getLogger(UserLastActivityCache.class);
    /**
     * Jackson type for Set<Long>, used to read the JSON timestamp column of failed-attempt rows.
     */
    private static final JavaType TIMESTAMPS_SET_TYPE = GlobalObjectMapper.OBJECT_MAPPER.getTypeFactory().constructCollectionType(Set.class, Long.class);
    /**
     * One minute, or 60,000 ms, between scheduled flushes.
     */
    private static final long FLUSH_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    /**
     * Per-user cap: when an add goes past it, the oldest timestamp is dropped.
     */
    private static final int MAX_STORED_FAILED_LOGIN_ATTEMPTS = 10;
    /**
     * An attempt within 1,000 ms of the user's newest recorded attempt counts as the same attempt
     * and is not stored.
     */
    private static final long FAILED_LOGIN_ATTEMPT_GRANULATION_MS = TimeUnit.SECONDS.toMillis(1);
    /**
     * Key under which the flush callback is handed to the gate.
     */
    private static final int STORE_ACTIVITY_CACHE_IN_DB_TASK_ID = 1;
    private final ConcurrentMap<UserKey, Long> userKeyToTimestampMap = new ConcurrentHashMap<>();
    /**
     * Per-user failed login timestamps, each set sorted newest first.
     */
    private final ConcurrentMap<UserKey, SortedSet<Long>> failedLoginAttempts = new ConcurrentHashMap<>();
    private final ActiveObjects activeObjects;
    private final AtlasUserAdapter atlasUserAdapter;
    /**
     * Stays null until the first flush creates it.
     */
    private Gate<Integer> gate;

    @Inject
    public UserLastActivityCache(final EventPublisher eventPublisher,
                                 final ActiveObjects activeObjects,
                                 final AtlasUserAdapter atlasUserAdapter,
                                 final SchedulerManager schedulerManager) {
        super(eventPublisher);
        this.activeObjects = activeObjects;
        this.atlasUserAdapter = atlasUserAdapter;
        gate = null;
        // Registers this object as a job repeating every FLUSH_INTERVAL; the scheduler then calls
        // processSchedulerJob, which flushes to storage.
        schedulerManager.addPostInitializationAction(
                Schedule.forInterval(FLUSH_INTERVAL, null),
                this,
                "user-last-activity-cache-flush");
    }


    @Override
    protected void processPluginEnabledEvent(final PluginEnabledEvent pluginEnabledEvent) {
        // Reads every stored row inside one transaction and replays each timestamp through
        // updateFailedLoginAttemptForDisabledUser, so the 1-second granulation and the 10-entry
        // cap also apply to restored data.
        activeObjects.executeInTransaction(() -> {
            for (final AoFailedLoginAttempt loginAttempt : activeObjects.find(AoFailedLoginAttempt.class)) {
                final Optional<Set<Long>> optionalTimestamps =
                        GlobalObjectMapper.deserializeFromJson(loginAttempt.getTimestampsJson(), TIMESTAMPS_SET_TYPE);
                if (optionalTimestamps.isPresent()) {
                    final UserKey userKey = new UserKey(loginAttempt.getUserKey());
                    optionalTimestamps.get().forEach(ts -> updateFailedLoginAttemptForDisabledUser(userKey, ts));
                } else {
                    // A row whose JSON cannot be read as a set of longs is deleted, and nothing is
                    // restored for that user.
                    activeObjects.delete(loginAttempt);
                }
            }
            return null;
        });
        // The logged size is the number of users with attempts, not the number of timestamps.
        log.info("Login attempts restored from the DB: {}", failedLoginAttempts.size());
    }

    /**
     * Updates cache so that new user activity is stored.
     *
     * @param userKey   key of the user that was logged in.
     * @param timestamp new timestamp to store if it's newer than the old.
     */
    public void updateLastActivity(final @Nonnull UserKey userKey, final long timestamp) {
        // Keeps the larger of the stored and the new timestamp, so an older event arriving late
        // cannot move the value back; for example, stored 5,000 and new 4,000 stays 5,000.
        userKeyToTimestampMap.merge(userKey, timestamp, Math::max);
        // Any recorded activity clears the user's in-memory failed attempts; rows already in the
        // DB are not touched here.
        failedLoginAttempts.remove(userKey);
    }

    /**
     * Returns cached last user activity or, if user is not discovered, last activity save at any attribute
     *
     * @return last user activity
     */
    public OptionalLong getLastActivity(final @Nonnull UserKey userKey) {
        return getLastActivity(userKey, false, false);
    }


    /**
     * Returns last user activity. If isGetFromAttributes is true then last activity from user attributes is returned
     * Otherwise, cached last user activity or, if user is not discovered, last activity save at any attribute
     *
     * @return last user activity
     */
    public OptionalLong getLastActivity(final @Nonnull UserKey userKey, final boolean isGetFromAttributes, final boolean isAutoDeactivation) {
        final Long cachedTimestamp = userKeyToTimestampMap.get(userKey);
        // A cache hit is used unless the caller asks for attributes; a miss or
        // isGetFromAttributes=true reads the attributes, which may also refresh the cache.
        OptionalLong result = (cachedTimestamp != null && !isGetFromAttributes)
                ? OptionalLong.of(cachedTimestamp)
                : retrieveLastActivityFromAttributes(userKey, isAutoDeactivation);

        if (cachedTimestamp != null && !isGetFromAttributes) {
            log.debug("Retrieved value from cache. User key: {}, timestamp: {}", userKey, result);
        } else {
            log.debug("Retrieved value using from user attributes. User key: {}, timestamp: {}", userKey, result);
        }
        return result;
    }

    /**
     * Drops only the activity entry; the user's failed attempts are kept.
     */
    public void removeEntryFromCache(UserKey userKey) {
        userKeyToTimestampMap.remove(userKey);
    }


    private OptionalLong retrieveLastActivityFromAttributes(final @Nonnull UserKey userKey, final boolean isAutoDeactivation) {
        final long start = System.nanoTime();
        // Looks the user up by the ATTR_USER_KEY attribute that matches the key's string value.
        final AtlasUserReference toFindUnique = AtlasUserReference.create("ATTR_USER_KEY", userKey.getStringValue(), -1L);
        final AtlasUser crowdUserReference = atlasUserAdapter.readFirstUniqueUser(toFindUnique).getResultingUser().orElse(null);
        // Empty when no user matches or none of the LAST_ACTIVITY_ATTRIBUTES is set; otherwise the
        // largest parsed value.
        OptionalLong lastActivityFromAttributes = crowdUserReference == null ? OptionalLong.empty() :
                LastActivityConstant.LAST_ACTIVITY_ATTRIBUTES.stream()
                        .map(crowdUserReference::get)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .map(Long::parseLong)
                        .max(Long::compare)
                        .map(maxValue -> {
                            // for auto-deactivation only users already in the cache are updated
                            if (isAutoDeactivation && userKeyToTimestampMap.containsKey(userKey)) {
                                userKeyToTimestampMap.merge(userKey, maxValue, Math::max);
                            }
                            // otherwise the cache is always updated
                            if (!isAutoDeactivation) {
                                userKeyToTimestampMap.merge(userKey, maxValue, Math::max);
                            }
                            return OptionalLong.of(maxValue);
                        }).orElse(OptionalLong.empty());
        final long end = System.nanoTime();
        // Logs 0 when nothing was found.
        log.debug("lastActivityFromAttribute = {} for {}, duration: {} nanoseconds", lastActivityFromAttributes.orElse(0), userKey, end - start);
        return lastActivityFromAttributes;
    }

    private SortedSet<Long> updateFailedLoginAttemptForDisabledUser(final UserKey userKey, final long timestamp) {
        // ConcurrentHashMap.compute runs atomically per key, so concurrent adds for one user are
        // applied one after another.
        return failedLoginAttempts.compute(userKey, (ignore, attempts) -> {
            if (attempts == null) {
                // Reverse order makes first() the newest timestamp and last() the oldest.
                attempts = new ConcurrentSkipListSet<>(Collections.reverseOrder());
                attempts.add(timestamp);
                return attempts;
            }
            // Only the newest timestamp is compared: with newest 10,000, a new 10,800 (diff 800)
            // is skipped and 11,500 (diff 1,500) is added; an 11th entry then evicts the oldest.
            if (Math.abs(attempts.first() - timestamp) > FAILED_LOGIN_ATTEMPT_GRANULATION_MS) {
                attempts.add(timestamp);
                if (attempts.size() > MAX_STORED_FAILED_LOGIN_ATTEMPTS) {
                    attempts.remove(attempts.last());
                }
            }
            // Returns the set instance kept in the map, so the caller sees later changes to it.
            return attempts;
        });
    }

    /**
     * Adds a timestamp entry for a failed login attempt for a disabled user.
     */
    public void storeFailedLoginAttemptForDisabledUser(final UserKey userKey) {
        long timestamp = System.currentTimeMillis();
        updateFailedLoginAttemptForDisabledUser(userKey, timestamp);
        log.debug("Storing login attempt. User key: {}, timestamps: {}", userKey, timestamp);
    }

    public Set<UserKey> getFailedLoginAttemptsUserKeys() {
        log.trace("Retrieving failed login attempts: {}", failedLoginAttempts);
        // Returns a copy, so the caller can iterate it while the map changes.
        return new HashSet<>(failedLoginAttempts.keySet());
    }

    public SortedSet<Long> getFailedLoginAttempts(UserKey userKey) {
        log.trace("Retrieving failed login attempts for single user: {}", failedLoginAttempts);
        // Returns the live set for a known user and an immutable empty set otherwise.
        return failedLoginAttempts.getOrDefault(userKey, Collections.emptySortedSet());
    }

    @Override
    public void processSchedulerJob(JobRunnerRequest jobRunnerRequest) {
        storeDataInDb();
    }

    /**
     * will be called from the scheduled task to move data from cache into DB
     */
    public void storeDataInDb() {
        if (gate == null) {
            // A 45-second window, shorter than the one-minute schedule.
            gate = new Gate<>(45L, TimeUnit.SECONDS);
        }
        // The whole flush is a callback passed to the gate under task id 1.
        gate.callIfNotRecentlyRun(STORE_ACTIVITY_CACHE_IN_DB_TASK_ID, () -> {
            log.debug("--- Before checking and saving {} entries to DB", userKeyToTimestampMap.size());
            // The map value is ignored here; storeLastActivityInDb re-reads the current value for
            // the key.
            userKeyToTimestampMap.forEach((userKey, lastActivityMillis) -> storeLastActivityInDb(userKey));
            log.debug("--- After checking and saving {} entries to DB, Before saving {} login attempts.", userKeyToTimestampMap.size(), failedLoginAttempts.size());
            // Each user's attempts are saved in a transaction of their own.
            failedLoginAttempts.forEach((userKey, attempts) -> activeObjects.executeInTransaction(() -> {
                storeLoginAttemptsInDb(userKey, attempts);
                return null;
            }));
            log.debug("--- After saving {} login attempts.", failedLoginAttempts.size());
        });
    }

    private void storeLastActivityInDb(UserKey userKey) {
        // Unboxes the cached value of a key taken from the map being iterated.
        final long lastActivityFromCache = userKeyToTimestampMap.get(userKey);
        final OptionalLong lastActivityFromAttributes = retrieveLastActivityFromAttributes(userKey, false);
        // When the attribute is newer than the cache, only the cache is raised and nothing is
        // written; for example, cache 5,000 and attribute 7,000 leaves the cache at 7,000.
        if (lastActivityFromAttributes.isPresent() && lastActivityFromAttributes.getAsLong() > lastActivityFromCache) {
            userKeyToTimestampMap.merge(userKey, lastActivityFromAttributes.getAsLong(), Math::max);
            log.debug("lastActivityFromAttributes {} was greater than lastActivityFromCache {} for userKey {}. Updating cache only",
                    lastActivityFromAttributes.getAsLong(), lastActivityFromCache, userKey);
            return;
        }
        // When the attribute is missing or older, the cached value is written to the
        // lastActivityMillis attribute; when both are equal, nothing happens.
        if (!lastActivityFromAttributes.isPresent() || lastActivityFromAttributes.getAsLong() < lastActivityFromCache) {
            log.debug("Storing lastActivityFromCache in DB. User key: {}, lastActivityFromCache: {}", userKey, lastActivityFromCache);
            try {
                atlasUserAdapter.updateCrowdAttributes(userKey.getStringValue(), "lastActivityMillis", Long.toString(lastActivityFromCache), "userdeactivator.mail.sent", null);
            } catch (AtlasUserOperationFailedException e) {
                // The failure is logged and not rethrown, so the flush goes on with the next user.
                log.error(String.valueOf(e));
            }
        }
    }

    private void storeLoginAttemptsInDb(final UserKey userKey, final SortedSet<Long> attempts) {
        // Looks up the row whose primary key is the user key's string value.
        final AoFailedLoginAttempt entry =
                activeObjects.get(AoFailedLoginAttempt.class, userKey.getStringValue());
        if (entry == null) {
            createLoginAttemptsDbEntry(userKey, attempts);
            return;
        } else {
            final Optional<Set<Long>> optionalDbTimestamps = GlobalObjectMapper.deserializeFromJson(entry.getTimestampsJson(), TIMESTAMPS_SET_TYPE);
            // Stored timestamps are replayed into the in-memory set, so granulation and the cap
            // apply to them too; the merged set is then written back.
            if (optionalDbTimestamps.isPresent() && !optionalDbTimestamps.get().isEmpty()) {
                // merge the stored timestamps into the cache and keep the resulting set
                final SortedSet<Long> updatedTimestamps = optionalDbTimestamps.get().stream()
                        .map(ts -> updateFailedLoginAttemptForDisabledUser(userKey, ts))
                        .reduce((earlier, latest) -> latest)
                        .get();
                log.debug("Updating failed login attempts in DB entry. User key: {}, timestamps: {}", userKey, updatedTimestamps);
                entry.setTimestampsJson(GlobalObjectMapper.serializeToJsonOrThrow(updatedTimestamps));
                entry.save();
            } else {
                // Empty or unreadable stored JSON is overwritten with the in-memory attempts.
                entry.setTimestampsJson(GlobalObjectMapper.serializeToJsonOrThrow(attempts));
                entry.save();
            }
        }
    }

    private void createLoginAttemptsDbEntry(final UserKey userKey, final SortedSet<Long> timestamps) {
        log.debug("Storing failed login attempts in new DB entry. User key: {}, timestamps: {}", userKey, timestamps);
        // When serialization yields nothing, no row is created and the attempts stay only in
        // memory until the next flush.
        GlobalObjectMapper.serializeToJson(timestamps).ifPresent(timestampsJson -> {
            final AoFailedLoginAttempt newEntry = activeObjects.create(AoFailedLoginAttempt.class,
                    new DBParam("USER_KEY", userKey.getStringValue()),
                    new DBParam("TIMESTAMPS_JSON", timestampsJson));
            newEntry.save();
        });
    }

    /**
     * Flushes once more on shutdown; passing null works because processSchedulerJob never reads
     * its request.
     */
    @Override
    protected void destroyInternal() {
        // flush the cached data before shutting down
        processSchedulerJob(null);
    }
}
