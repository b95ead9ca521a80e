/*
 * Stand-in for the host's SchedulerService: runs the registered JobRunners on interval and
 * (Quartz-style) cron schedules on a ScheduledExecutorService and logs each run.
 */
package standin.common;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInSchedulerService implements SchedulerService {
    private static final Logger log = LoggerFactory.getLogger(StandInSchedulerService.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledJob> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor;

    public StandInSchedulerService() {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newScheduledThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-scheduler-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    private static final class ScheduledJob {
        final JobId id;
        final JobConfig config;
        final CronExpression cron;
        volatile ScheduledFuture<?> future;

        ScheduledJob(JobId id, JobConfig config, CronExpression cron) {
            this.id = id;
            this.config = config;
            this.cron = cron;
        }
    }

    private record Request(JobId jobId, JobConfig jobConfig) implements JobRunnerRequest {
        @Override
        public JobId getJobId() {
            return jobId;
        }

        @Override
        public JobConfig getJobConfig() {
            return jobConfig;
        }

        @Override
        public String toString() {
            return "JobRunnerRequest[" + jobId + "]";
        }
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(Objects.requireNonNull(jobRunnerKey), Objects.requireNonNull(jobRunner));
        log.info("Job runner registered: {}", jobRunnerKey);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        if (runners.remove(jobRunnerKey) != null) {
            log.info("Job runner unregistered: {}", jobRunnerKey);
        }
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        Objects.requireNonNull(jobId, "jobId");
        Schedule schedule = jobConfig.getSchedule();
        CronExpression cron = null;
        if (schedule.getType() == Schedule.Type.CRON_EXPRESSION) {
            try {
                cron = new CronExpression(schedule.getCronScheduleInfo().getCronExpression());
            } catch (ParseException e) {
                throw new SchedulerServiceException("Invalid cron expression '"
                        + schedule.getCronScheduleInfo().getCronExpression() + "': " + e.getMessage(), e);
            }
            if (schedule.getCronScheduleInfo().getTimeZone() != null) {
                cron.setTimeZone(schedule.getCronScheduleInfo().getTimeZone());
            }
        }
        unscheduleJob(jobId);
        ScheduledJob job = new ScheduledJob(jobId, jobConfig, cron);
        jobs.put(jobId, job);
        Date first;
        if (cron != null) {
            first = cron.getNextValidTimeAfter(new Date());
        } else {
            Date firstRunTime = schedule.getIntervalScheduleInfo().getFirstRunTime();
            first = firstRunTime != null ? firstRunTime : new Date();
        }
        log.info("Job scheduled: {} ({}), runner {}, first run {}", jobId, schedule, jobConfig.getJobRunnerKey(), first);
        plan(job, first);
    }

    private void plan(ScheduledJob job, Date when) {
        if (when == null) {
            log.info("Job {} has no further run time", job.id);
            return;
        }
        long delay = Math.max(0, when.getTime() - System.currentTimeMillis());
        job.future = executor.schedule(() -> run(job, when), delay, TimeUnit.MILLISECONDS);
    }

    private void run(ScheduledJob job, Date plannedTime) {
        if (jobs.get(job.id) != job) {
            return;
        }
        JobRunner runner = runners.get(job.config.getJobRunnerKey());
        if (runner == null) {
            log.warn("Job {} due, but no job runner is registered under {}; run skipped", job.id, job.config.getJobRunnerKey());
        } else {
            long start = System.currentTimeMillis();
            log.debug("Job run started: {}", job.id);
            try {
                JobRunnerResponse response = runner.runJob(new Request(job.id, job.config));
                log.info("Job run: {} in {} ms: {}", job.id, System.currentTimeMillis() - start,
                        response == null ? "no response" : response);
            } catch (Throwable e) {
                log.error("Job run failed: {}", job.id, e);
            }
        }
        if (jobs.get(job.id) != job) {
            return;
        }
        Date next;
        if (job.cron != null) {
            next = job.cron.getNextValidTimeAfter(new Date());
        } else {
            long interval = job.config.getSchedule().getIntervalScheduleInfo().getIntervalInMillis();
            if (interval == 0) {
                jobs.remove(job.id, job);
                log.info("One-time job done and removed: {}", job.id);
                return;
            }
            long nextTime = plannedTime.getTime() + interval;
            long now = System.currentTimeMillis();
            if (nextTime <= now) {
                nextTime += ((now - nextTime) / interval + 1) * interval;
            }
            next = new Date(nextTime);
        }
        plan(job, next);
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        ScheduledJob job = jobs.remove(jobId);
        if (job != null) {
            ScheduledFuture<?> future = job.future;
            if (future != null) {
                future.cancel(false);
            }
            log.info("Job unscheduled: {}", jobId);
        }
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        ScheduledJob job = jobs.get(jobId);
        return job == null ? null : new JobDetails(job.id, job.config);
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return jobs.values().stream()
                .filter(job -> job.config.getJobRunnerKey().equals(jobRunnerKey))
                .map(job -> new JobDetails(job.id, job.config))
                .toList();
    }

    /**
     * Test-only: runs the registered runner of every scheduled job whose id contains the given part
     * now, on the caller's thread, as a due run would (a one-time job is then removed); the count run.
     */
    public int runNow(String jobIdPart) {
        int count = 0;
        for (ScheduledJob job : List.copyOf(jobs.values())) {
            if (!job.id.toString().contains(jobIdPart)) {
                continue;
            }
            JobRunner runner = runners.get(job.config.getJobRunnerKey());
            if (runner == null) {
                throw new IllegalStateException("No job runner registered under " + job.config.getJobRunnerKey());
            }
            JobRunnerResponse response = runner.runJob(new Request(job.id, job.config));
            log.info("Job run on request: {}: {}", job.id, response == null ? "no response" : response);
            if (job.cron == null && job.config.getSchedule().getIntervalScheduleInfo().getIntervalInMillis() == 0) {
                jobs.remove(job.id, job);
            }
            count++;
        }
        return count;
    }

    /** Stops running jobs (the host is shutting down). */
    public void shutdown() {
        executor.shutdownNow();
    }
}
