/*
 * Counts users through AtlasUserAdapter searches and keeps each result as one JSON row in an
 * ActiveObjects table. collectAndStore runs collectStatistics, which sums several countUsers
 * searches through countLicenseConsumingUsers and countUsersInactiveSince, and then store writes
 * the JSON with the current time. The cancel handle is checked between searches, and once it
 * reports cancelled during counting, nothing is stored. getAll reads the rows back newest first
 * and skips any row that cannot be parsed, and deleteOldRecords removes rows older than a
 * retention window. Writing and reading share one ObjectMapper.
 */
package de.priritor.commons.statistics;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.commons.statistics.ao.AoActivityStatistics;

import jakarta.annotation.Nonnull;

import java.time.Period;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service for calculating and persisting user activity statistics.
 * Collects data based on user directory's lastKnownActivity property.
 */
@Component
public class ActivityStatisticsService {

    private static final Logger logger = LoggerFactory.getLogger(ActivityStatisticsService.class);

    /**
     * The 14-day count is always taken; this value is also the fallback when the requested
     * threshold is below 1.
     */
    public static final int DEFAULT_INACTIVITY_DAYS = 14;
    /**
     * Retention used by the no-argument deleteOldRecords.
     */
    private static final long DEFAULT_RETENTION_DAYS = 31;

    /**
     * Shared by store and toStoredStatistics; because unknown properties are ignored, rows that
     * carry extra JSON fields still parse.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.ALWAYS)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Persistence for AoActivityStatistics rows, used for every insert, query and delete in this
     * class.
     */
    private final ActiveObjects ao;
    private final AtlasUserAdapter atlasUserAdapter;

    @Autowired
    public ActivityStatisticsService(@ComponentImport ActiveObjects activeObjects,
            @Nonnull AtlasUserAdapter atlasUserAdapter) {
        this.ao = activeObjects;
        this.atlasUserAdapter = atlasUserAdapter;
    }

    /**
     * Collect activity statistics and store them in the database.
     * Calculates totalUsers and inactive14Days. If inactivityDays differs from 14,
     * also calculates inactiveUsers with that custom threshold.
     *
     * @param excludedGroups Names of groups whose members without application access are counted as well
     * @param inactivityDays Custom inactivity threshold in days
     * @param cancelHandle   Cancel handle for long-running operations
     */
    public void collectAndStore(@Nonnull List<String> excludedGroups, int inactivityDays,
            @Nonnull CancelHandle cancelHandle) {
        try {
            // Copying into a set drops duplicate group names before they go into the inGroups
            // filters.
            Set<String> groups = new HashSet<>(excludedGroups);
            // The Optional is empty when the run was cancelled, in which case nothing is written.
            Optional<ActivityStatisticsData> result = collectStatistics(groups, inactivityDays, cancelHandle);
            if (result.isEmpty()) {
                return;
            }
            // store rethrows any failure as IllegalStateException, and the catch below handles it.
            store(result.get());
        } catch (Exception e) {
            // Every failure, whether from a search or from storing, is logged and swallowed, so
            // callers never receive an exception from this method.
            logger.error("Failed to collect activity statistics", e);
        }
    }

    @Nonnull
    private Optional<ActivityStatisticsData> collectStatistics(@Nonnull Set<String> optimizedUsersGroups,
            int inactivityDays, @Nonnull CancelHandle cancelHandle) throws InvalidSearchFilterException,
            AtlasUserOperationFailedException, DirectoryNotFoundException {

        // Zero or negative thresholds become 14; for example, inactivityDays = 0 becomes 14, which
        // then equals the default, so no custom count is made.
        if (inactivityDays < 1) {
            logger.debug("Invalid inactivityDays {}, falling back to default {}", inactivityDays,
                    DEFAULT_INACTIVITY_DAYS);
            inactivityDays = DEFAULT_INACTIVITY_DAYS;
        }

        logger.debug("Optimized users groups for statistics: {}", optimizedUsersGroups);

        // The counting helpers return 0 on cancellation, so each result must be checked against
        // the handle before it is used.
        int totalUsers = countLicenseConsumingUsers(optimizedUsersGroups, cancelHandle);
        if (cancelHandle.isCancelled()) {
            return Optional.empty();
        }

        // The 14-day count is always taken, whatever custom threshold was requested.
        int inactive14Days = countUsersInactiveSince(Period.ofDays(DEFAULT_INACTIVITY_DAYS), optimizedUsersGroups,
                cancelHandle);
        if (cancelHandle.isCancelled()) {
            return Optional.empty();
        }

        Integer inactiveUsers = null;
        Integer customInactivityDays = null;
        // The extra count runs only for a differing threshold. For example, 30 triggers a third
        // count with Period.ofDays(30) and stores inactivityDays = 30, while 14 leaves both fields
        // null so they are omitted from the JSON.
        if (inactivityDays != DEFAULT_INACTIVITY_DAYS) {
            inactiveUsers = countUsersInactiveSince(Period.ofDays(inactivityDays), optimizedUsersGroups, cancelHandle);
            if (cancelHandle.isCancelled()) {
                return Optional.empty();
            }
            customInactivityDays = inactivityDays;
        }

        return Optional.of(new ActivityStatisticsData(totalUsers, inactive14Days, inactiveUsers, customInactivityDays));
    }

    /**
     * The total is the number of users matching activityState(true) with ANY_APPLICATION access,
     * plus, when groups are given, the number of such users with NO_APPLICATION access who are in
     * those groups.
     */
    private int countLicenseConsumingUsers(@Nonnull Set<String> optimizedUsersGroups,
            @Nonnull CancelHandle cancelHandle) throws InvalidSearchFilterException, AtlasUserOperationFailedException,
            DirectoryNotFoundException {

        SearchFilter withAppAccess = SearchFilter.builder()
                .activityState(true)
                .applicationAccess("ANY_APPLICATION")
                .build();
        int countWithAppAccess = countUsers(withAppAccess, cancelHandle);
        if (cancelHandle.isCancelled()) {
            // A partial count is returned as 0, and the caller discards it after its own cancel
            // check.
            return 0;
        }
        // With no groups, the second search is skipped entirely.
        if (optimizedUsersGroups.isEmpty()) {
            return countWithAppAccess;
        }

        SearchFilter inOptimizedGroupsNoLicense = SearchFilter.builder()
                .activityState(true)
                .applicationAccess("NO_APPLICATION")
                .inGroups(optimizedUsersGroups)
                .build();
        int countInOptimizedGroups = countUsers(inOptimizedGroupsNoLicense, cancelHandle);
        return countWithAppAccess + countInOptimizedGroups;
    }

    private int countUsersInactiveSince(@Nonnull Period period, @Nonnull Set<String> optimizedUsersGroups,
            @Nonnull CancelHandle cancelHandle) throws InvalidSearchFilterException,
            AtlasUserOperationFailedException, DirectoryNotFoundException {

        // Subtracts the Period in the system default time zone, so 14 days means 14 calendar days
        // back from now, converted to epoch milliseconds.
        long borderTimestamp = ZonedDateTime.now().minus(period).toInstant().toEpochMilli();

        // Count users with licenses who are inactive
        SearchFilter withAppAccess = SearchFilter.builder()
                .activityState(true)
                .applicationAccess("ANY_APPLICATION")
                .lastKnownActivityBefore(borderTimestamp)
                .build();
        // Each search is paired with a separate lastKnownActivityPresent(false) search, and the
        // total is the sum of up to four searches: the two for licensed users, then the same two
        // for unlicensed users in the groups.
        int countWithAppAccess = countUsers(withAppAccess, cancelHandle);
        if (cancelHandle.isCancelled()) {
            return 0;
        }

        // Count users with licenses who never logged in
        SearchFilter neverActiveWithAppAccess = SearchFilter.builder()
                .activityState(true)
                .applicationAccess("ANY_APPLICATION")
                .lastKnownActivityPresent(false)
                .build();
        int countNeverActiveWithAppAccess = countUsers(neverActiveWithAppAccess, cancelHandle);
        if (cancelHandle.isCancelled()) {
            return 0;
        }

        // With no groups, only the two licensed counts are added.
        if (optimizedUsersGroups.isEmpty()) {
            return countWithAppAccess + countNeverActiveWithAppAccess;
        }

        // Count inactive users in optimized groups without license
        SearchFilter inOptimizedGroupsNoLicense = SearchFilter.builder()
                .activityState(true)
                .applicationAccess("NO_APPLICATION")
                .inGroups(optimizedUsersGroups)
                .lastKnownActivityBefore(borderTimestamp)
                .build();
        int countInOptimizedGroups = countUsers(inOptimizedGroupsNoLicense, cancelHandle);
        if (cancelHandle.isCancelled()) {
            return 0;
        }

        SearchFilter neverActiveInOptimizedGroups = SearchFilter.builder()
                .activityState(true)
                .applicationAccess("NO_APPLICATION")
                .inGroups(optimizedUsersGroups)
                .lastKnownActivityPresent(false)
                .build();
        // No cancel check follows this search because collectStatistics checks the handle right
        // after this method returns.
        int countNeverActiveInOptimizedGroups = countUsers(neverActiveInOptimizedGroups, cancelHandle);

        return countWithAppAccess + countNeverActiveWithAppAccess + countInOptimizedGroups
                + countNeverActiveInOptimizedGroups;
    }

    /**
     * Runs a full search sorted by name and uses the size of the result as the count.
     */
    private int countUsers(@Nonnull SearchFilter filter, @Nonnull CancelHandle cancelHandle)
            throws InvalidSearchFilterException, AtlasUserOperationFailedException, DirectoryNotFoundException {
        UserSearchResult result = atlasUserAdapter.search(filter, SortBy.name(), cancelHandle);
        return result.size();
    }

    /**
     * Serializes first, then inserts the row inside a transaction, with COLLECTED_AT set to the
     * current epoch milliseconds; any exception from either step is rethrown as
     * IllegalStateException.
     */
    private void store(@Nonnull ActivityStatisticsData data) {
        try {
            String json = OBJECT_MAPPER.writeValueAsString(data);
            ao.executeInTransaction(() -> {
                AoActivityStatistics entity = ao.create(AoActivityStatistics.class,
                        new DBParam("COLLECTED_AT", System.currentTimeMillis()),
                        new DBParam("STATISTICS_JSON", json));
                entity.save();
                return null;
            });
        } catch (Exception e) {
            throw new IllegalStateException("Failed to serialize activity statistics", e);
        }
    }

    @Nonnull
    public List<StoredActivityStatistics> getAll() {
        // Rows are ordered COLLECTED_AT DESC, so index 0 is the latest run, which
        // CloudMigrationService relies on. Rows that fail to parse are dropped, so the list can be
        // shorter than the table.
        return ao.executeInTransaction(() -> {
            AoActivityStatistics[] entities = ao.find(AoActivityStatistics.class,
                    Query.select()
                            .order("COLLECTED_AT DESC"));
            return Arrays.stream(entities).map(this::toStoredStatistics).filter(Optional::isPresent)
                    .map(Optional::get).collect(Collectors.toList());
        });
    }

    public void deleteOldRecords(long retentionDays) {
        // With the 31-day default, the cutoff is now minus 2,678,400,000 ms, and only rows
        // strictly older than the cutoff are deleted; a retention of 0 deletes every row stored
        // before now.
        long cutoffTimestamp = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionDays);
        ao.executeInTransaction(() -> {
            AoActivityStatistics[] oldEntities = ao.find(AoActivityStatistics.class,
                    Query.select().where("COLLECTED_AT < ?", cutoffTimestamp));
            // The delete call is skipped when no rows matched.
            if (oldEntities.length > 0) {
                ao.delete((RawEntity[]) oldEntities);
            }
            return null;
        });
    }

    public void deleteOldRecords() {
        deleteOldRecords(DEFAULT_RETENTION_DAYS);
    }

    /**
     * A row whose JSON fails to parse is logged and mapped to empty, so one bad row does not break
     * getAll.
     */
    @Nonnull
    private Optional<StoredActivityStatistics> toStoredStatistics(@Nonnull AoActivityStatistics entity) {
        try {
            ActivityStatisticsData data = OBJECT_MAPPER.readValue(entity.getStatisticsJson(),
                    ActivityStatisticsData.class);
            return Optional.of(new StoredActivityStatistics(entity.getCollectedAt(), data));
        } catch (Exception e) {
            logger.error("Failed to deserialize statistics JSON", e);
            return Optional.empty();
        }
    }
}
