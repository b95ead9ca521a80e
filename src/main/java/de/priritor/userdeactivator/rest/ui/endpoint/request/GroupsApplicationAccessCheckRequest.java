/*
 * Holds an application name and a set of group names taken from the JSON keys "application" and
 * "groups", for checking several groups against one application in one request.
 */
package de.priritor.userdeactivator.rest.ui.endpoint.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class GroupsApplicationAccessCheckRequest {

	private static final String FIELD_APPLICATION = "application";

	private static final String FIELD_GROUPS = "groups";

	private final String application;

	private final Set<String> groups;

	@JsonCreator
	public GroupsApplicationAccessCheckRequest(@JsonProperty(FIELD_APPLICATION) final String application,
			@JsonProperty(FIELD_GROUPS) final Set<String> groups) {
		this.application = application;
		this.groups = groups;
	}

	public String getApplication() {
		return this.application;
	}

	public Set<String> getGroups() {
		return this.groups;
	}

	/**
	 * Requires a non-blank application and a non-null, non-empty set. The set elements are not
	 * trimmed or inspected here, so a set holding only a blank name still passes.
	 */
	@JsonIgnore
	public boolean isValid() {
		return this.application != null && this.groups != null && !this.application.trim().isEmpty()
				&& !this.groups.isEmpty();
	}

}
