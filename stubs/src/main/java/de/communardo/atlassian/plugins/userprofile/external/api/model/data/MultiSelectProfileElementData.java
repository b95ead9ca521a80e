/* Stand-in for the API of a third-party user-profile add-on (Communardo User Profile): several chosen options. The stand-in host does not run the add-on, so no such service is ever found. */
package de.communardo.atlassian.plugins.userprofile.external.api.model.data;

import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.OptionedProfileElement;

import java.util.Set;

public class MultiSelectProfileElementData implements ProfileElementData<Set<OptionedProfileElement.Option>> {
    private final Set<OptionedProfileElement.Option> options;

    public MultiSelectProfileElementData(Set<OptionedProfileElement.Option> options) {
        this.options = Set.copyOf(options);
    }

    public Set<OptionedProfileElement.Option> getOptions() {
        return options;
    }
}
