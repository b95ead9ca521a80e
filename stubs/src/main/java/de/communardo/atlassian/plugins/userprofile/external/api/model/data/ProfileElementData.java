/* Stand-in for the API of a third-party user-profile add-on (Communardo User Profile): a user's value of a profile field. The stand-in host does not run the add-on, so no such service is ever found. */
package de.communardo.atlassian.plugins.userprofile.external.api.model.data;

public interface ProfileElementData<T> {
}
