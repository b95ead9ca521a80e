/* Stand-in for the Crowd model API: a user of one directory. */
package com.atlassian.crowd.model.user;

public interface User extends com.atlassian.crowd.embedded.api.User {
}
