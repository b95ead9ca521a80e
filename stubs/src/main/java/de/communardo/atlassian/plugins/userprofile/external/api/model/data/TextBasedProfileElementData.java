/* Stand-in for the API of a third-party user-profile add-on (Communardo User Profile): a free-text value. The stand-in host does not run the add-on, so no such service is ever found. */
package de.communardo.atlassian.plugins.userprofile.external.api.model.data;

public class TextBasedProfileElementData implements ProfileElementData<String> {
    private final String text;

    public TextBasedProfileElementData(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
