/*
 * Runs plugin jobs through the host scheduler while keeping the job objects in memory. The manager
 * registers itself as the job runner for a single key. Each scheduled job gets an ID made of the
 * runner key, an optional prefix and a UUID, and is stored in jobIdToJobMap; runJob looks it up by
 * that ID when the scheduler fires. Jobs added before the plugin-enabled event are queued and
 * scheduled after that event registers the runner. Cancelled jobs and finished one-shot jobs move
 * to a removed-jobs map, which an hourly job prunes after twelve hours, so recent jobs stay
 * findable.
 */
package de.priritor.userdeactivator.scheduler;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import de.priritor.userdeactivator.util.PluginEnabledEventListener;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings({"JavaDoc", "UnusedReturnValue"})
public class SchedulerManager extends PluginEnabledEventListener implements JobRunner {
    private static final Logger log = LoggerFactory.getLogger(SchedulerManager.class);

    // Name prefix of the internal housekeeping job that prunes removed jobs.
    private static final String REMOVED_JOBS_STORAGE_PREFIX = "scheduler-manager-removed-jobs-check";
    // Removed jobs are checked hourly and dropped once older than twelve hours, so an entry
    // survives between 12 and 13 hours after its removal.
    private static final long REMOVED_JOBS_STORAGE_CHECK_PERIOD_MS = TimeUnit.HOURS.toMillis(1);
    private static final long REMOVED_JOBS_STORAGE_PERIOD_MS = TimeUnit.HOURS.toMillis(12);

    // Shared by every job of this manager; unscheduleJobsByPrefix and findJobIdByParameter list
    // jobs by this key.
    private final JobRunnerKey jobRunnerKey = JobRunnerKey.of(SchedulerManager.class.getName());
    private final SchedulerService scheduler;
    // Active jobs by ID. Only this instance holds them, which matches the RUN_LOCALLY mode used
    // when scheduling.
    private final Map<JobId, SchedulerManagerJob> jobIdToJobMap = new ConcurrentHashMap<>();
    // Jobs after cancellation or after a one-shot run, kept with their parameters and removal time
    // so that findJob and findJobByParameter can still answer for them.
    private final Map<JobId, RemovedJobContainer> jobIdToRemovedJobMap = new ConcurrentHashMap<>();
    private final Lock initializeLock = new ReentrantLock();
    // Non-null until the plugin-enabled event drains it; null afterwards marks the manager as
    // initialized. It is read and written only under initializeLock.
    private List<Runnable> postInitializeActions = new ArrayList<>();

    @Inject
    public SchedulerManager(@ComponentImport EventPublisher eventPublisher,
                            @ComponentImport SchedulerService scheduler) {
        super(eventPublisher);
        this.scheduler = scheduler;
    }

    public void unScheduleExistingAutoDeactivationJob() {
        unscheduleJobsByPrefix("auto-deactivation");
    }

    public void unScheduleExistingStatisticsCollectionJob() {
        unscheduleJobsByPrefix("activity-statistics-collection");
    }

    // Matches IDs that begin with the class name, the prefix and a colon. The trailing colon keeps
    // a prefix from matching a longer prefix that starts with it.
    private void unscheduleJobsByPrefix(String jobPrefix) {
        List<JobDetails> jobsByJobRunnerKey = scheduler.getJobsByJobRunnerKey(jobRunnerKey);
        for (JobDetails jobDetails : jobsByJobRunnerKey) {
            if (jobDetails.getJobId().toString().startsWith(SchedulerManager.class.getName() + ":" + jobPrefix + ":")) {
                scheduler.unscheduleJob(jobDetails.getJobId());
                log.debug("Unscheduled existing {} job: {}", jobPrefix, jobDetails.getJobId());
            }
        }
    }

    // Under the lock, the call is either scheduled at once, once initialization is done, or
    // queued. The lock keeps a call that races with the drain from being lost or run twice.
    public void addPostInitializationAction(Schedule schedule, SchedulerManagerJob job, @Nullable String jobNamePrefix) {
        useInitializationLock(() -> {
            if (postInitializeActions == null) {
                log.debug("Scheduling {}", jobNamePrefix);
                schedule(schedule, job, jobNamePrefix);
            } else {
                log.debug("Added {} to be scheduled", jobNamePrefix);
                postInitializeActions.add((Runnable) () -> schedule(schedule, job, jobNamePrefix));
            }
        });
    }

    @Override
    protected void processPluginEnabledEvent(PluginEnabledEvent pluginEnabledEvent) {
        // The runner is registered before anything is scheduled, so runJob can receive the first
        // firings.
        scheduler.registerJobRunner(jobRunnerKey, this);
        // Hourly housekeeping job. Its interval is non-zero, so it is not wrapped as a one-shot
        // job.
        schedule(Schedule.forInterval(REMOVED_JOBS_STORAGE_CHECK_PERIOD_MS, null), request -> {
            long currentTs = System.currentTimeMillis();
            jobIdToRemovedJobMap.values().removeIf(container -> currentTs - container.getTimestamp() > REMOVED_JOBS_STORAGE_PERIOD_MS);
        }, REMOVED_JOBS_STORAGE_PREFIX);
        log.info("{} initialized", SchedulerManager.class.getSimpleName());
        // Runs the queued scheduling calls, then sets the list to null so that later
        // addPostInitializationAction calls schedule directly.
        useInitializationLock(() -> {
            postInitializeActions.forEach(Runnable::run);
            postInitializeActions.clear();
            postInitializeActions = null;
        });
    }

    // Returns an empty Optional instead of throwing when scheduling fails.
    public Optional<JobId> schedule(Schedule schedule, SchedulerManagerJob job, @Nullable String jobNamePrefix) {
        return schedule(schedule, job, jobNamePrefix, Collections.emptyMap());
    }

    public Optional<JobId> schedule(Schedule schedule,
                                    SchedulerManagerJob job,
                                    @Nullable String jobNamePrefix,
                                    @Nonnull Map<String, Serializable> parameters) {
        try {
            return Optional.of(internalSchedule(schedule, job, jobNamePrefix, parameters));
        } catch (SchedulerServiceException | RuntimeException e) {
            log.warn("Exception when scheduling the new job", e);
            return Optional.empty();
        }
    }

    private JobId internalSchedule(Schedule schedule,
                                   SchedulerManagerJob job,
                                   @Nullable String jobNamePrefix,
                                   @Nonnull Map<String, Serializable> parameters) throws SchedulerServiceException {
        // Example: the prefix "auto-deactivation" gives the runner key, then auto-deactivation,
        // then a random UUID, joined by colons. Without a prefix, the middle part is left out.
        JobId jobId = JobId.of(this.jobRunnerKey + ":" + (jobNamePrefix == null ? "" : jobNamePrefix + ":") + UUID.randomUUID());
        // An interval schedule with interval 0 counts as run-once. It is wrapped so that runJob
        // cancels it after its first run.
        boolean executeOnlyOnce = schedule.getType() == Schedule.Type.INTERVAL && schedule.getIntervalScheduleInfo().getIntervalInMillis() == 0;
        // Stored before scheduleJob, so a firing that comes right away finds the job in runJob
        // instead of failing as not found.
        this.jobIdToJobMap.put(jobId, executeOnlyOnce ? new ExecuteOnlyOnceSchedulerManagerJob(job) : job);
        this.scheduler.scheduleJob(
                jobId,
                JobConfig.forJobRunnerKey(this.jobRunnerKey)
                        .withRunMode(RunMode.RUN_LOCALLY)
                        .withSchedule(schedule)
                        .withParameters(parameters));
        log.info("Job scheduled: {}", jobId);
        return jobId;
    }

    @Nullable
    public SchedulerManagerJob findJob(JobId id) {
        SchedulerManagerJob job = this.jobIdToJobMap.get(id);
        if (job != null) {
            return job;
        }
        return Optional.ofNullable(this.jobIdToRemovedJobMap.get(id)).map(RemovedJobContainer::getJob).orElse(null);
    }

    @Nullable
    public SchedulerManagerJob findJobByParameter(String parameterName, String parameterValue) {
        SchedulerManagerJob job = findJobIdByParameter(parameterName, parameterValue).map(this::findJob).orElse(null);
        if (job != null) {
            return job;
        }
        return this.jobIdToRemovedJobMap.values().stream()
                .filter(container -> parameterValue.equals(String.valueOf(container.getParameters().get(parameterName))))
                .findAny()
                .map(RemovedJobContainer::getJob)
                .orElse(null);
    }

    public Optional<JobDetails> getDetails(JobId id) {
        return Optional.ofNullable(scheduler.getJobDetails(id));
    }

    public boolean cancel(JobId jobId) {
        // Returns false when the scheduler knows no such job. The parameters are read before
        // unscheduling so they can be stored with the removed job.
        JobDetails details = scheduler.getJobDetails(jobId);
        return details != null && cancel(jobId, details.getParameters(), false);
    }

    // Unschedules first, then moves the job from the active map to the removed map. Returns false
    // when the job was not in the active map. A one-shot job that just completed is not
    // terminated; any other cancelled job gets terminate(). Runtime exceptions are logged and
    // reported as false.
    private boolean cancel(JobId jobId, Map<String, Serializable> parameters, boolean terminatedOneTimeJob) {
        try {
            log.debug("Canceling job, job id: {}", jobId);
            this.scheduler.unscheduleJob(jobId);
            SchedulerManagerJob job = this.jobIdToJobMap.remove(jobId);
            if (job == null) {
                return false;
            }
            log.debug("Moving job to removed jobs, job id: {}", jobId);
            this.jobIdToRemovedJobMap.put(jobId, new RemovedJobContainer(job, parameters));
            if (terminatedOneTimeJob) {
                log.info("Terminating job completed: {}", jobId);
            } else {
                job.terminate();
                log.info("Terminated job: {}", jobId);
            }
            return true;
        } catch (RuntimeException e) {
            log.warn("Error when canceling the job: {}", jobId, e);
            return false;
        }
    }

    // Only jobs still listed by the scheduler are matched, and the first match is cancelled.
    public boolean cancelByParameter(String parameterName, String parameterValue) {
        log.debug("Canceling job by parameter. Parameter name: {}, parameter value: {}", parameterName, parameterValue);
        return findJobIdByParameter(parameterName, parameterValue).map(this::cancel).orElse(false);
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        // findJob also searches removed jobs, so a job cancelled within the last twelve hours is
        // still found here.
        SchedulerManagerJob job = this.findJob(request.getJobId());
        if (job == null) {
            log.warn("Requested job not found: {}", request);
            return JobRunnerResponse.failed("Requested job not found: " + request);
        }
        try {
            log.debug("Job executing: {}", request.getJobId());
            job.processSchedulerJob(request);
            log.debug("Job executed: {}", request.getJobId());
            return JobRunnerResponse.success();
        } catch (RuntimeException e) {
            log.warn("Job execution failed. Job id: {}", request.getJobId(), e);
            return JobRunnerResponse.failed(e);
        } finally {
            // Runs whether the job succeeded or threw. It cancels one-shot jobs with
            // terminatedOneTimeJob set to true, so terminate() is not called on them.
            if (job instanceof ExecuteOnlyOnceSchedulerManagerJob) {
                cancel(request.getJobId(), request.getJobConfig().getParameters(), true);
            }
        }
    }

    private Optional<JobId> findJobIdByParameter(@Nonnull String parameterName, @Nonnull String parameterValue) {
        // Returns the first scheduled job whose parameter, converted to a string, equals the
        // value.
        return scheduler.getJobsByJobRunnerKey(jobRunnerKey).stream()
                .filter(jobDetails -> parameterValue.equals(String.valueOf(jobDetails.getParameters().get(parameterName))))
                .map(JobDetails::getJobId)
                .findFirst();
    }

    @Override
    protected void destroyInternal() {
        try {
            scheduler.unregisterJobRunner(this.jobRunnerKey);
            this.jobIdToJobMap.keySet().forEach(this::cancel);
            log.info("{} shut down", this.getClass().getSimpleName());
        } catch (RuntimeException e) {
            log.warn("Exception when shutting down {}: {}", this.getClass().getSimpleName(), this, e);
        }
    }

    // Wrapper that passes processing and termination through to the wrapped job; runJob recognises
    // one-shot jobs by this type.
    private static final class ExecuteOnlyOnceSchedulerManagerJob implements SchedulerManagerJob {
        private final SchedulerManagerJob targetJob;

        private ExecuteOnlyOnceSchedulerManagerJob(SchedulerManagerJob targetJob) {
            this.targetJob = targetJob;
        }

        @Override
        public void processSchedulerJob(JobRunnerRequest request) {
            this.targetJob.processSchedulerJob(request);
        }

        @Override
        public void terminate() {
            this.targetJob.terminate();
        }

        @Override
        public boolean isTerminated() {
            return this.targetJob.isTerminated();
        }
    }

    // Releases the lock in finally, so an exception in the action does not leave it held.
    private void useInitializationLock(Runnable action) {
        initializeLock.lock();
        try {
            action.run();
        } finally {
            initializeLock.unlock();
        }
    }

    // Records a removed job with its parameters and removal time; the hourly check compares that
    // time against twelve hours.
    private static final class RemovedJobContainer {
        private final SchedulerManagerJob job;
        private final Map<String, Serializable> parameters;
        private final long timestamp;

        public RemovedJobContainer(SchedulerManagerJob job, @Nullable Map<String, Serializable> parameters) {
            this.job = job;
            // Null parameters become an empty map, so findJobByParameter can call get without a
            // null check.
            this.parameters = parameters == null ? Collections.emptyMap() : parameters;
            this.timestamp = System.currentTimeMillis();
        }

        public SchedulerManagerJob getJob() {
            return job;
        }

        public Map<String, Serializable> getParameters() {
            return parameters;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
