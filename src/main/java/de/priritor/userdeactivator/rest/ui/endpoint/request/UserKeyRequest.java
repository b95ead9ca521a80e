/*
 * Carries a single user key read from the JSON key "userKey". It is stored unchanged and is null
 * when the key is absent.
 */
package de.priritor.userdeactivator.rest.ui.endpoint.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UserKeyRequest {

	private static final String FIELD_USER_KEY = "userKey";

	private final String userKey;

	@JsonCreator
	public UserKeyRequest(@JsonProperty(FIELD_USER_KEY) final String userKey) {
		this.userKey = userKey;
	}

	public String getUserKey() {
		return this.userKey;
	}
}
