/*
 * Holds user search results keyed by filter parameters for ten minutes and sweeps stale entries
 * once a minute. The constructor registers the instance with SchedulerManager as a
 * post-initialization interval job, and each run calls processSchedulerJob. Callers look up with
 * getByParameters and store with put, while purge drops everything at once.
 */
package de.priritor.userdeactivator.util.cache;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.Schedule;

import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.userdeactivator.rest.ui.job.UserFilterUtil;
import de.priritor.userdeactivator.scheduler.SchedulerManager;
import de.priritor.userdeactivator.scheduler.SchedulerManagerJob;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

@Named
public class SearchResultCache implements SchedulerManagerJob {

	private static final long REMOVE_EXPIRED_CACHE_ENTRIES_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);
	/**
	 * An entry stored at time t is removed by the first sweep after t plus 10 minutes, so with
	 * one-minute sweeps it can still be returned for up to about 11 minutes.
	 */
	private static final long KEEP_IN_CACHE_PERIOD_MS = TimeUnit.MINUTES.toMillis(10);

	private final TimeBasedHashKeyedCache<UserFilterUtil.UserFilterParameters, UserSearchResult> cache = new TimeBasedHashKeyedCache<>(
			KEEP_IN_CACHE_PERIOD_MS
	);

	@Inject
	public SearchResultCache(SchedulerManager schedulerManager) {
		schedulerManager.addPostInitializationAction(
				Schedule.forInterval(REMOVE_EXPIRED_CACHE_ENTRIES_INTERVAL_MS, null),
				this,
				"clean-search-result-cache"
		);
	}

	@Override
	public void processSchedulerJob(JobRunnerRequest jobRunnerRequest) {
		cache.removeExpiredEntries();
	}

	public Optional<UserSearchResult> getByParameters(UserFilterUtil.UserFilterParameters parameters) {
		return cache.get(parameters);
	}

	public void put(UserFilterUtil.UserFilterParameters parameters, UserSearchResult userSearchResult) {
		cache.put(parameters, userSearchResult);
	}

	public void purge() {
		cache.purge();
	}
}
