/* Stand-in for the API of a third-party user-profile add-on (Communardo User Profile): users' profile values (an OSGi service of the add-on). The stand-in host does not run the add-on, so no such service is ever found. */
package de.communardo.atlassian.plugins.userprofile.external.api.service;

import com.atlassian.sal.api.user.UserKey;

import de.communardo.atlassian.plugins.userprofile.external.api.model.data.ProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.ProfileElement;

import java.util.Map;

public interface UppProfileElementDataManager {
    @SuppressWarnings("rawtypes")
    Map<ProfileElement, ProfileElementData> getProfileElementData(UserKey userKey);

    /** Stores (null: clears) the user's value; true if it changed. */
    boolean storeProfileElementData(UserKey userKey, ProfileElement element, ProfileElementData<?> data);
}
