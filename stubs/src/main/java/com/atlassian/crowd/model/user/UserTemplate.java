/* Stand-in for the Crowd model API: the changed data of a user handed to DirectoryManager.updateUser. */
package com.atlassian.crowd.model.user;

/**
 * This stub keeps only name, directory, active flag, e-mail address and display name; Crowd's
 * UserTemplate also carries first and last name.
 */
public class UserTemplate implements User {
    private final String name;
    private final long directoryId;
    private boolean active;
    private String emailAddress;
    private String displayName;

    public UserTemplate(com.atlassian.crowd.embedded.api.User user) {
        this.name = user.getName();
        this.directoryId = user.getDirectoryId();
        this.active = user.isActive();
        this.emailAddress = user.getEmailAddress();
        this.displayName = user.getDisplayName();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
