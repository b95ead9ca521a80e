/* Stand-in for the API of a third-party user-profile add-on (Communardo User Profile): a profile field of several fixed options. The stand-in host does not run the add-on, so no such service is ever found. */
package de.communardo.atlassian.plugins.userprofile.external.api.model.elements;

import java.util.List;

public class MultiSelectProfileElement extends OptionedProfileElement {
    public MultiSelectProfileElement(int id, String name, List<Option> options) {
        super(id, name, options);
    }
}
