/*
 * Immutable JSON reply listing, under the key "groupsWithAppAccess", the group names found to have
 * access to the application. The set is stored and returned as the same reference it was given.
 */
package de.priritor.userdeactivator.rest.ui.endpoint.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class GroupsWithAppAccessCheckResponse {

	private static final String FIELD_GROUP_NAME = "groupsWithAppAccess";

	private final Set<String> groupsWithAppAccess;

	@JsonCreator
	public GroupsWithAppAccessCheckResponse(@JsonProperty(FIELD_GROUP_NAME) final Set<String> groupsWithAppAccess) {
		this.groupsWithAppAccess = groupsWithAppAccess;
	}

	public Set<String> getGroupsWithAppAccess() {
		return this.groupsWithAppAccess;
	}

}
