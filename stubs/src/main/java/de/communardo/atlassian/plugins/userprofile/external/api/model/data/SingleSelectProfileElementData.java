/* Stand-in for the API of a third-party user-profile add-on (Communardo User Profile): one chosen option. The stand-in host does not run the add-on, so no such service is ever found. */
package de.communardo.atlassian.plugins.userprofile.external.api.model.data;

import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.OptionedProfileElement;

public class SingleSelectProfileElementData implements ProfileElementData<OptionedProfileElement.Option> {
    private final OptionedProfileElement.Option option;

    public SingleSelectProfileElementData(OptionedProfileElement.Option option) {
        this.option = option;
    }

    public OptionedProfileElement.Option getOption() {
        return option;
    }
}
