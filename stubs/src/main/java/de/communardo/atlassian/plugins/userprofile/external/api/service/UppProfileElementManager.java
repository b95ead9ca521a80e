/* Stand-in for the API of a third-party user-profile add-on (Communardo User Profile): the profile fields (an OSGi service of the add-on). The stand-in host does not run the add-on, so no such service is ever found. */
package de.communardo.atlassian.plugins.userprofile.external.api.service;

import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.ProfileElement;

import java.util.Collection;

public interface UppProfileElementManager {
    Collection<ProfileElement> getProfileElements();

    /** The field with this id, or null. */
    ProfileElement getProfileElement(int id);
}
