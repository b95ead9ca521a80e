/*
 * Carries the application and group names parsed from a JSON body under the keys "application" and
 * "group", for checking whether one group has access to one application. Callers check isValid
 * before acting on it.
 */
package de.priritor.userdeactivator.rest.ui.endpoint.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GroupApplicationAccessCheckRequest {

	private static final String FIELD_APPLICATION = "application";

	private static final String FIELD_GROUP = "group";

	private final String application;

	private final String group;

	@JsonCreator
	public GroupApplicationAccessCheckRequest(@JsonProperty(FIELD_APPLICATION) final String application,
			@JsonProperty(FIELD_GROUP) final String group) {
		this.application = application;
		this.group = group;
	}

	public String getApplication() {
		return this.application;
	}

	public String getGroup() {
		return this.group;
	}

	/**
	 * Left out of JSON output. Returns true only when both values are non-null and contain a
	 * non-whitespace character, so "  " in either field fails.
	 */
	@JsonIgnore
	public boolean isValid() {
		return this.application != null && this.group != null && !this.application.trim().isEmpty()
				&& !this.group.trim().isEmpty();
	}
}
