/* Stand-in for the API of a third-party user-profile add-on (Communardo User Profile): a profile field. The stand-in host does not run the add-on, so no such service is ever found. */
package de.communardo.atlassian.plugins.userprofile.external.api.model.elements;

public abstract class ProfileElement {
    private final int id;
    private final String name;

    protected ProfileElement(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
