/* Stand-in for the API of a third-party user-profile add-on (Communardo User Profile): free values. The stand-in host does not run the add-on, so no such service is ever found. */
package de.communardo.atlassian.plugins.userprofile.external.api.model.data;

import java.util.Set;

public class AutocompleteProfileElementData implements ProfileElementData<Set<String>> {
    private final Set<String> values;

    public AutocompleteProfileElementData(Set<String> values) {
        this.values = Set.copyOf(values);
    }

    public Set<String> getValues() {
        return values;
    }
}
