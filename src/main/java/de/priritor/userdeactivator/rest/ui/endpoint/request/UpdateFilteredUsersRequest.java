/*
 * Parses the JSON body of a request that applies an AbstractUpdateUsersJob action to users, either
 * to an explicit set of user keys or to the users matched by a set of filters. The constructor
 * normalises every optional input, so the set getters never return null. Set inputs are trimmed
 * and cleared of blank entries, a missing directory id becomes -1 and missing booleans become
 * false. The action and the string filters are kept exactly as received and may be null. Nothing
 * changes after construction.
 */
package de.priritor.userdeactivator.rest.ui.endpoint.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.userdeactivator.rest.ui.job.AbstractUpdateUsersJob;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

public class UpdateFilteredUsersRequest {

	private static final String FIELD_ACTION = "action";

	private static final String FIELD_USER_KEYS = "userKeys";

	private static final String FIELD_GROUPS = "groups";

	private static final String FIELD_LAST_ACTIVITY_PERIOD = "lastActivityPeriod";

	private static final String FIELD_ACTIVITY_STATUS = "activityStatus";

	private static final String FIELD_CONTENT_PATTERN = "contentPattern";

	private static final String FIELD_IN_GROUPS = "inGroups";

	private static final String FIELD_NOT_IN_GROUPS = "notInGroups";

	private static final String FIELD_APPLICATION_ACCESS = "applicationAccess";

	private static final String FIELD_EXCLUSION_KEYS = "exclusionKeys";

	private static final String FIELD_DIRECTORY_ID = "directoryId";

	private static final String FIELD_FORCED = "forced";

	private static final String FIELD_RESULT_CACHE_DISABLED = "resultCacheDisabled";

	private static final String FIELD_FILTER_TIME_SINCE_LAST_ACTIVITY_BY_LOGIN = "filterTimeSinceLastActivityByLogin";

	private static final String FIELD_REMOVE_AUTO_GROUPS_ADDED_ATTRIBUTE = "removeAutoGroupsAddedAttribute";

	/**
	 * Taken as is, so an absent "action" key leaves it null.
	 */
	private final AbstractUpdateUsersJob.Action action;

	private final Set<String> userKeys;

	private final Set<String> groups;

	/**
	 * The filter fields are read from JSON keys without the "filter" prefix: "lastActivityPeriod"
	 * fills filterLastActivityPeriod and "inGroups" fills filterInGroups.
	 */
	private final String filterLastActivityPeriod;

	private final String filterActivityStatus;

	private final String filterContentPattern;

	private final Set<String> filterInGroups;

	private final Set<String> filterNotInGroups;

	private final Set<String> filterApplicationAccess;

	private final Set<String> filterExclusionKeys;

	/**
	 * A primitive long in which -1 marks a directory id that was absent from the JSON.
	 */
	private final long filterDirectoryId;

	private final boolean removeAutoGroupsAddedAttribute;

	private final boolean forced;

	private final boolean resultCacheDisabled;

	private final boolean filterTimeSinceLastActivityByLogin;

	/**
	 * Every parameter has a reference or boxed type, so Jackson can pass null for an absent key.
	 * The body then replaces each null with a default instead of failing.
	 */
	@JsonCreator
	public UpdateFilteredUsersRequest(@JsonProperty(FIELD_ACTION) final AbstractUpdateUsersJob.Action action,

			@JsonProperty(FIELD_USER_KEYS) final Set<String> userKeys,

			@JsonProperty(FIELD_GROUPS) final Set<String> groups,

			@JsonProperty(FIELD_LAST_ACTIVITY_PERIOD) final String filterLastActivityPeriod,

			@JsonProperty(FIELD_ACTIVITY_STATUS) final String filterActivityStatus,

			@JsonProperty(FIELD_CONTENT_PATTERN) final String filterContentPattern,

			@JsonProperty(FIELD_IN_GROUPS) final Set<String> filterInGroups,

			@JsonProperty(FIELD_NOT_IN_GROUPS) final Set<String> filterNotInGroups,

			@JsonProperty(FIELD_APPLICATION_ACCESS) final Set<String> filterApplicationAccess,

			@JsonProperty(FIELD_EXCLUSION_KEYS) final Set<String> filterExclusionKeys,

			@JsonProperty(FIELD_DIRECTORY_ID) final Long filterDirectoryId,

			@JsonProperty(FIELD_REMOVE_AUTO_GROUPS_ADDED_ATTRIBUTE) final Boolean removeAutoGroupsAddedAttribute,

			@JsonProperty(FIELD_FORCED) final Boolean forced,

			@JsonProperty(FIELD_RESULT_CACHE_DISABLED) final Boolean resultCacheDisabled,

			@JsonProperty(
					FIELD_FILTER_TIME_SINCE_LAST_ACTIVITY_BY_LOGIN) final Boolean filterTimeSinceLastActivityByLogin) {

		this.action = action;
		this.groups = prepareSet(groups);
		this.userKeys = prepareSet(userKeys);
		this.filterLastActivityPeriod = filterLastActivityPeriod;
		this.filterActivityStatus = filterActivityStatus;
		this.filterContentPattern = filterContentPattern;
		this.filterInGroups = prepareSet(filterInGroups);
		this.filterNotInGroups = prepareSet(filterNotInGroups);
		this.filterApplicationAccess = prepareSet(filterApplicationAccess);
		this.filterExclusionKeys = prepareSet(filterExclusionKeys);
		// The value is unboxed only on the non-null branch, so an absent "directoryId" gives -1
		// rather than a NullPointerException.
		this.filterDirectoryId = filterDirectoryId == null ? -1 : filterDirectoryId;
		// Boolean.TRUE gives true, while null and false both give false, so every flag here
		// defaults to off.
		this.removeAutoGroupsAddedAttribute = removeAutoGroupsAddedAttribute != null && removeAutoGroupsAddedAttribute;
		this.forced = forced != null && forced;
		this.resultCacheDisabled = resultCacheDisabled != null && resultCacheDisabled;
		this.filterTimeSinceLastActivityByLogin = filterTimeSinceLastActivityByLogin != null
				&& filterTimeSinceLastActivityByLogin;
	}

	/**
	 * Returns an empty immutable set for null. Otherwise it trims each entry, drops the ones left
	 * empty and collects the rest into a new set, so [" a ", "a", "  "] becomes {"a"}. A null
	 * element inside the source would make trim throw.
	 */
	private Set<String> prepareSet(final Set<String> source) {
		return source == null ? Collections.emptySet()
				: source.stream().map(String::trim).filter(value -> !value.isEmpty()).collect(Collectors.toSet());
	}

	public AbstractUpdateUsersJob.Action getAction() {
		return this.action;
	}

	public Set<String> getUserKeys() {
		return this.userKeys;
	}

	public Set<String> getGroups() {
		return this.groups;
	}

	public String getFilterLastActivityPeriod() {
		return this.filterLastActivityPeriod;
	}

	public String getFilterActivityStatus() {
		return this.filterActivityStatus;
	}

	public String getFilterContentPattern() {
		return this.filterContentPattern;
	}

	public Set<String> getFilterInGroups() {
		return this.filterInGroups;
	}

	public Set<String> getFilterNotInGroups() {
		return this.filterNotInGroups;
	}

	public Set<String> getFilterApplicationAccess() {
		return this.filterApplicationAccess;
	}

	public Set<String> getFilterExclusionKeys() {
		return this.filterExclusionKeys;
	}

	public long getFilterDirectoryId() {
		return this.filterDirectoryId;
	}

	public boolean isRemoveAutoGroupsAddedAttribute() {
		return this.removeAutoGroupsAddedAttribute;
	}

	public boolean isForced() {
		return this.forced;
	}

	public boolean isResultCacheDisabled() {
		return this.resultCacheDisabled;
	}

	public boolean isFilterTimeSinceLastActivityByLogin() {
		return this.filterTimeSinceLastActivityByLogin;
	}
}
