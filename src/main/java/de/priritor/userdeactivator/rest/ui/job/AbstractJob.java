package de.priritor.userdeactivator.rest.ui.job;

import com.atlassian.scheduler.JobRunnerRequest;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.userdeactivator.rest.ui.ResultManager;
import de.priritor.userdeactivator.scheduler.SchedulerManagerJob;
import de.priritor.userdeactivator.util.GlobalObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the abstract base class for any concrete job, which performs
 * asynchronously potentially long running operations after an endpoint method
 * has been called.
 */
public abstract class AbstractJob implements SchedulerManagerJob {
    /**
     * One logger shared by every job subclass, since it is static and keyed to this class.
     */
    private static final Logger log = LoggerFactory.getLogger(AbstractJob.class);
    private final ResultManager resultManager;
    /**
     * Created per job instance, so cancelling one job never affects another running job.
     */
    private final CancelHandle embeddedCancelHandle;

    protected AbstractJob(ResultManager resultManager) {
        this.embeddedCancelHandle = CancelHandle.create();
        this.resultManager = resultManager;
    }

    /**
     * Method to set end result of the job.
     *
     * <p>The result is serialized to JSON and stored under the result id of the job.
     *
     * @param request the object, the scheduler provides
     * @param result the object to be returned
     *
     */
    protected void storeResult(final JobRunnerRequest request,
                               final Object result) {
        // The job config must carry a "resultId" parameter whose string form parses as an int; a
        // missing key throws NullPointerException and a non-numeric value throws
        // NumberFormatException.
        resultManager.storeResultJson(
                Integer.parseInt(
                        request
                                .getJobConfig()
                                .getParameters()
                                .get("resultId")
                                .toString()),
                GlobalObjectMapper.serializeToJson(result)
                        .orElseThrow(
                                () ->
                                        new IllegalStateException(
                                                "Not able to serialize the result")));
    }


    /**
     * Method to set a partial result during/inside a job.
     *
     * <p>The partial result is serialized to JSON and stored under the result id of the job.
     *
     * <p>This method should be called during a long running operation to show the
     * partial result to the user during processing and before the job has ended.
     *
     * @param request the object, the scheduler provides
     * @param result the object to be returned
     *
     */
    protected void storePartialResult(final JobRunnerRequest request,
                               final Object result) {
        // Same "resultId" lookup and failure modes as storeResult; each call replaces the partial
        // result with the latest serialized snapshot.
        resultManager.storePartialResultJson(
                Integer.parseInt(
                        request
                                .getJobConfig()
                                .getParameters()
                                .get("resultId")
                                .toString()),
                GlobalObjectMapper.serializeToJson(result)
                        .orElseThrow(
                                () ->
                                        new IllegalStateException(
                                                "Not able to serialize the result")));
    }

    /**
     * Called to request termination of the embedded {@link CancelHandle}.
     *
     */
    @Override
    public void terminate() {
        log.info("Request to cancel the job received.");
        // Only sets the cancel flag; running loops stop at their next isTerminated() check, not
        // immediately.
        embeddedCancelHandle.cancel();
    }

    /**
     * For checking, whether a job is cancelled during proccessing or not.
     *
     * @return true, if job is cancelled, false otherwise
     *
     */
    @Override
    public boolean isTerminated() {
        return embeddedCancelHandle.isCancelled();
    }

    /**
     * Passed to long searches so a terminate() request can also interrupt them.
     */
    protected CancelHandle getEmbeddedCancelHandle() {
        return embeddedCancelHandle;
    }
}
