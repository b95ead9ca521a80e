package de.priritor.userdeactivator.rest.ui;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.Schedule;

import de.priritor.userdeactivator.ao.AoRestResult;
import de.priritor.userdeactivator.scheduler.SchedulerManager;
import de.priritor.userdeactivator.scheduler.SchedulerManagerJob;
import de.priritor.userdeactivator.util.GlobalObjectMapper;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import net.java.ao.DBParam;

/**
 * Provides the ability to store REST results in AO for later retrieval.
 *
 * To eventually retrieve it, store a SchedulerManagerJob's result using initiateResult() and
 * fill it using storePartialResultJson() on an ongoing basis and storeResultJson() once done.
 * To pick it up, call getResultJson().
 *
 */
@Named
public class ResultManager implements SchedulerManagerJob {
    /**
     * The cleanup runs every 3 hours and removes rows older than 24 hours. A result can therefore
     * live up to about 27 hours before deletion.
     */
    private static final long CLEAN_OLD_RESULT_INTERVAL_MS = TimeUnit.HOURS.toMillis(3);
    private static final long RESULT_VALIDITY_PERIOD_MS = TimeUnit.HOURS.toMillis(24);

    private final ActiveObjects ao;

    @Inject
    public ResultManager(@ComponentImport ActiveObjects activeObjects,
                         SchedulerManager schedulerManager) {
        ao = activeObjects;
        // Registering here ties cleanup to this component's lifetime. It is scheduled through an
        // action that runs after the scheduler initializes, not immediately.
        schedulerManager.addPostInitializationAction(
                Schedule.forInterval(CLEAN_OLD_RESULT_INTERVAL_MS, null),
                this,
                "clean-old-rest-results"
                );
    }

    @Override
    public void processSchedulerJob(JobRunnerRequest jobRunnerRequest) {
        // The cutoff is computed once per run. For example, at now = 100,000,000 ms the cutoff is
        // 100,000,000 - 86,400,000 = 13,600,000, and rows with CREATED below that are deleted.
        ao.executeInTransaction(() -> ao.deleteWithSQL(AoRestResult.class,
                "CREATED < ?",
                System.currentTimeMillis() - RESULT_VALIDITY_PERIOD_MS));
    }

    /**
     * Initiate a result object in the database.
     *
     * @param job the SchedulerManagerJob to retrieve the initial result from via its
     *                      getInitialResult()
     * @return the result's ID
     */
    public int initiateResult(SchedulerManagerJob job) {
        // The initial result is taken outside the transaction, so its serialization cost does not
        // extend the transaction. A null initial result stores a null partial result.
        Object initialResult = job.getInitialResult();
        return ao.executeInTransaction(() -> {
            // CREATED is the creation time in epoch milliseconds and is what the cleanup compares
            // against.
            AoRestResult aoRestResult = ao.create(AoRestResult.class,
                    new DBParam("CREATED", System.currentTimeMillis()),
                    new DBParam("PARTIAL_RESULT_JSON", initialResult == null ? null : GlobalObjectMapper.serializeToJsonOrThrow(initialResult)));
            aoRestResult.save();
            return aoRestResult.getID();
        });
    }

    /**
     * Store a result in the database.
     *
     * @param id the ID of the result to update
     * @param resultJson the serialized result
     * @return true if the result was found and updated, false if the ID is not known
     */
    public boolean storeResultJson(int id, @Nonnull String resultJson) {
        return ao.executeInTransaction(() -> {
            // An unknown or already expired ID gives false instead of an exception, so callers
            // must check the return value.
            AoRestResult aoRestResult = ao.get(AoRestResult.class, id);
            if (aoRestResult == null)
                return false;
            aoRestResult.setResultJson(resultJson);
            aoRestResult.save();
            return true;
        });
    }

    /**
     * Store a partial result in the database.
     *
     * @param id the ID of the result to update
     * @param resultJson the serialized result
     * @return true if the result was found and updated, false if the ID is not known
     */
    public boolean storePartialResultJson(int id, @Nonnull String resultJson) {
        return ao.executeInTransaction(() -> {
            AoRestResult aoRestResult = ao.get(AoRestResult.class, id);
            if (aoRestResult == null)
                return false;
            // This does not clear any final result already stored. A later read prefers the final
            // result regardless.
            aoRestResult.setPartialResultJson(resultJson);
            aoRestResult.save();
            return true;
        });
    }

    /**
     * Get a result of previously started processing.
     *
     * @param id the ID of the result to get
     * @return a Result telling whether the ID is known, whether the result is partial or complete,
     * and the JSON result (if present), where a null JSON indicates that no result is available
     * yet.
     */
    public Result getResultJson(int id) {
        // The row is read inside a transaction, but its getters are called after the transaction
        // ends.
        AoRestResult aoRestResult = ao.executeInTransaction(() -> ao.get(AoRestResult.class, id));
        if (aoRestResult == null) {
            return new Result(false);
        }

        // A final result takes precedence over any partial one and is reported as not partial.
        if (aoRestResult.getResultJson() != null) {
            return new Result(false, aoRestResult.getResultJson());
        }

        // A row without a final result is always partial. It may still have no JSON yet, which
        // isEmpty() reports.
        return aoRestResult.getPartialResultJson() == null
                ? new Result(true)
                : new Result(true, aoRestResult.getPartialResultJson());
    }

    /**
     * There are three states. Unrecognized has null partial and null JSON. Recognized-partial may
     * have no JSON. Complete always carries JSON.
     */
    public static class Result {
        private final boolean recognized;
        private final Boolean partial;
        private final String resultJson;

        public Result(boolean partial, String resultJson) {
            recognized = true;
            this.partial = partial;
            this.resultJson = resultJson;
        }

        /**
         * Passing true gives a recognized result with no JSON and a null partial flag.
         * getResultJson never uses this and instead uses the two-argument constructor for that
         * case.
         */
        public Result(boolean recognized) {
            this.recognized = recognized;
            partial = null;
            resultJson = null;
        }

        public boolean isRecognized() {
            return recognized;
        }

        public boolean isEmpty() {
            return resultJson == null;
        }

        /**
         * This is null only when built through the one-argument constructor.
         */
        @Nullable
        public Boolean isPartial() {
            return partial;
        }

        @Nullable
        public String getResultJson() {
            return resultJson;
        }
    }
}
