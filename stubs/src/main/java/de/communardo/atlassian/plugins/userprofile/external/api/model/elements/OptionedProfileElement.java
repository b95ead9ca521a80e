/* Stand-in for the API of a third-party user-profile add-on (Communardo User Profile): a profile field with fixed options. The stand-in host does not run the add-on, so no such service is ever found. */
package de.communardo.atlassian.plugins.userprofile.external.api.model.elements;

import java.util.List;

public abstract class OptionedProfileElement extends ProfileElement {
    /** One option of the field. */
    public static class Option {
        private final int id;

        public Option(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    private final List<Option> options;

    protected OptionedProfileElement(int id, String name, List<Option> options) {
        super(id, name);
        this.options = List.copyOf(options);
    }

    public List<Option> getOptions() {
        return options;
    }
}
