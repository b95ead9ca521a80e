/*
 * Schedules and runs a collection of user activity statistics inside the host application. On
 * plugin enable it first writes a default cron expression into the stored configuration if none is
 * set, then replaces any existing collection job with a new one when the configuration enables it.
 * Each run deletes old records and collects fresh statistics on a single node, excluding the
 * license optimizer's groups. One CancelHandle links terminate with the running collection.
 */
package de.priritor.userdeactivator.statistics;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.Schedule;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.commons.statistics.ActivityStatisticsService;
import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.model.UserDeactivatorConfiguration;
import de.priritor.userdeactivator.platform.HostProduct;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.scheduler.SchedulerManagerJob;
import de.priritor.userdeactivator.util.PluginEnabledEventListener;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles scheduling and execution of activity statistics collection job.
 */
@Named
public class ActivityStatisticsCollectionTask extends PluginEnabledEventListener implements SchedulerManagerJob {
    private static final Logger log = LoggerFactory.getLogger(ActivityStatisticsCollectionTask.class);

    /**
     * Used as the job id when scheduling the collection job.
     */
    public static final String JOB_NAME_PREFIX = "activity-statistics-collection";

    /**
     * CRON expression for daily collection at 3 AM.
     */
    public static final String CRON_DAILY_3AM = "0 0 3 * * ?";

    private final ComponentProvider cp;
    private final ActivityStatisticsService statisticsService;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
    /**
     * Created once per instance and passed to every collection run, so terminate signals
     * cancellation through the same handle that isTerminated reports.
     */
    private final CancelHandle cancelHandle = CancelHandle.create();

    @Inject
    public ActivityStatisticsCollectionTask(@Nonnull EventPublisher eventPublisher,
                                             @Nonnull ComponentProvider componentProvider,
                                             @Nonnull ActivityStatisticsService statisticsService,
                                             @Nonnull LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
        super(eventPublisher);
        this.cp = componentProvider;
        this.statisticsService = statisticsService;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    @Override
    protected void processPluginEnabledEvent(PluginEnabledEvent pluginEnabledEvent) {
        // Activity statistics collection is not supported on Bitbucket
        if (cp.ip.platformSpecifics.getHostProduct() == HostProduct.BITBUCKET) {
            log.debug("Activity statistics collection is not supported on Bitbucket, skipping scheduling");
            return;
        }
        // Order matters: the default cron is saved first so the upsert, which reloads the
        // configuration, finds an expression to schedule.
        addCronExpressionToConfigIfRequired();
        upsertStatisticsCollectionTask();
    }

    /**
     * Ensures statisticsJobCronExpression is part of UserDeactivatorConfiguration
     */
    public void addCronExpressionToConfigIfRequired() {
        UserDeactivatorConfiguration config = cp.ip.configurationService.load();
        final String cronExpression = config.getStatisticsJobCronExpression();
        // A blank value such as "  " counts as missing and is overwritten with the 3 AM default;
        // an existing expression is kept and nothing is saved.
        if (cronExpression == null || cronExpression.trim().isEmpty()) {
            log.debug("Configuration didn't contain statisticsJobCronExpression field. Setting it to {}", CRON_DAILY_3AM);
            config.setStatisticsJobCronExpression(CRON_DAILY_3AM);
            cp.ip.configurationService.save(config);
        }
    }

    /**
     * Un-schedules scheduled job if one exists and schedules a new one (if enabled in configuration).
     */
    public void upsertStatisticsCollectionTask() {
        // Unscheduling runs first and even when the job is disabled, so a disabled configuration
        // ends with no job scheduled here and a changed cron is not added beside the old one.
        cp.ip.schedulerManager.unScheduleExistingStatisticsCollectionJob();

        UserDeactivatorConfiguration config = cp.ip.configurationService.load();
        if (!config.getIsStatisticsJobEnabled()) {
            log.debug("Activity Statistics Collection is disabled in configuration, not scheduling");
            return;
        }
        final String cronExpression = config.getStatisticsJobCronExpression();
        // Checked again because the configuration can hold a blank expression at this point; then
        // nothing is scheduled and an error is logged.
        if (cronExpression == null || cronExpression.trim().isEmpty()) {
            log.error("Can't schedule Activity Statistics Collection, there is no cronExpression in the config.");
            return;
        }

        // The job id is the fixed JOB_NAME_PREFIX and this object is passed as the job, tying the
        // schedule to this instance.
        cp.ip.schedulerManager.addPostInitializationAction(Schedule.forCronExpression(cronExpression),
                this, JOB_NAME_PREFIX);
        log.debug("Scheduled Activity Statistics Collection for {}", cronExpression);
    }

    @Override
    public void processSchedulerJob(JobRunnerRequest jobRunnerRequest) {
        // Don't process if in read-only mode
        if (cp.ip.platformSpecifics.isReadOnlyMode()) {
            log.debug("Application is in read-only mode, skipping activity statistics collection");
            return;
        }
        // Only one node should collect (Data Center)
        if (!cp.ip.dcChecker.hasCurrentNodeLowestId()) {
            return;
        }

        // Clean up old records
        statisticsService.deleteOldRecords();

        // Get excluded groups from license optimizer configuration
        final HostProduct hostProduct = cp.ip.platformSpecifics.getHostProduct();
        // Copied into a new ArrayList so the service receives its own list, separate from the
        // collection the configuration service returned.
        List<String> excludedGroups = new ArrayList<>(
                licenseOptimizerConfigurationService.getOptimizedUsersGroups(hostProduct));

        // Collect and store new statistics over a 14-day window
        statisticsService.collectAndStore(excludedGroups, 14, cancelHandle);
    }

    @Override
    public void terminate() {
        cancelHandle.cancel();
    }

    @Override
    public boolean isTerminated() {
        return cancelHandle.isCancelled();
    }
}
