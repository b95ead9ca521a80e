/*
 * Stand-in for a Jira user (ApplicationUser): a view over one user of standin.HostData.
 */
package standin.jira;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Objects;

import standin.HostData;

public final class JiraUser implements ApplicationUser {
    final HostData.User user;

    public JiraUser(HostData.User user) {
        this.user = Objects.requireNonNull(user);
    }

    @Override
    public String getKey() {
        return user.getKey();
    }

    @Override
    public String getName() {
        return user.name;
    }

    @Override
    public String getUsername() {
        return user.name;
    }

    @Override
    public Long getDirectoryId() {
        return user.directoryId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JiraUser other && other.getKey().equals(getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return user.name + "(" + getKey() + ")";
    }
}
