/*
 * Immutable JSON reply with one flag under the key "selectedGroupHasAppAccess", telling whether
 * the group asked about has access to the application. Jackson builds it through the annotated
 * constructor.
 */
package de.priritor.userdeactivator.rest.ui.endpoint.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GroupHasAppAccessCheckResponse {

	private static final String FIELD_GROUP_NAME = "selectedGroupHasAppAccess";

	private final boolean selectedGroupHasAppAccess;

	@JsonCreator
	public GroupHasAppAccessCheckResponse(@JsonProperty(FIELD_GROUP_NAME) final boolean selectedGroupHasAppAccess) {
		this.selectedGroupHasAppAccess = selectedGroupHasAppAccess;
	}

	public boolean getSelectedGroupHasAppAccess() {
		return this.selectedGroupHasAppAccess;
	}

}
