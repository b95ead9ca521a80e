/* Stand-in for the API of a third-party user-profile add-on (Communardo User Profile): a profile field of free values with suggestions. The stand-in host does not run the add-on, so no such service is ever found. */
package de.communardo.atlassian.plugins.userprofile.external.api.model.elements;

public class AutocompleteProfileElement extends ProfileElement {
    public AutocompleteProfileElement(int id, String name) {
        super(id, name);
    }
}
