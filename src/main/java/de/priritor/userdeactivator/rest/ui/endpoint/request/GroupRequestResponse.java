/*
 * Wraps a single group name read from or written to JSON under the key "group". isValid is hidden
 * from JSON and accepts the name only when it is non-null and not blank after trimming.
 */
package de.priritor.userdeactivator.rest.ui.endpoint.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GroupRequestResponse {

	private static final String FIELD_GROUP_NAME = "group";

	private final String group;

	@JsonCreator
	public GroupRequestResponse(@JsonProperty(FIELD_GROUP_NAME) final String group) {
		this.group = group;
	}

	public String getGroup() {
		return this.group;
	}

	@JsonIgnore
	public boolean isValid() {
		return this.group != null && !this.group.trim().isEmpty();
	}

}
