/*
 * Holds a user key and a directory id read from the JSON keys "userKey" and "directoryId". The key
 * is kept as given and may be null. An absent directory id is stored as -1, so the getter can
 * return a primitive long.
 */
package de.priritor.userdeactivator.rest.ui.endpoint.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UserKeyDirectoryIdRequest {

	private static final String FIELD_USER_KEY = "userKey";

	private static final String FIELD_DIRECTORY_ID = "directoryId";

	private final String userKey;

	private final long directoryId;

	@JsonCreator
	public UserKeyDirectoryIdRequest(@JsonProperty(FIELD_USER_KEY) final String userKey,
			@JsonProperty(FIELD_DIRECTORY_ID) final Long directoryId) {
		this.userKey = userKey;
		this.directoryId = directoryId == null ? -1 : directoryId;
	}

	public String getUserKey() {
		return this.userKey;
	}

	public long getDirectoryId() {
		return this.directoryId;
	}
}
