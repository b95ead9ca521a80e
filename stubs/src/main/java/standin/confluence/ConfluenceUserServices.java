/*
 * Stand-in for Confluence's UserDetailsManager (profile fields) and LoginManager (login records),
 * held in the in-memory ConfluenceContent; profile writes are logged in standin.HostData. Each
 * service is a separate object, so each is the only bean of its type in the plugin's context.
 */
package standin.confluence;

import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserDetailsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.HostData;

public class ConfluenceUserServices {
    private final HostData data;
    private final ConfluenceContent content;

    public ConfluenceUserServices(HostData data, ConfluenceContent content) {
        this.data = data;
        this.content = content;
    }

    /** Records a successful login of the user now. */
    void recordSuccessfulLogin(String userName) {
        data.user(userName).ifPresent(u -> {
            synchronized (content) {
                content.lastLogins.put(u.getKey(), System.currentTimeMillis());
            }
        });
    }

    public final class UserDetails implements UserDetailsManager {
        @Override
        public List<String> getProfileGroups() {
            synchronized (content) {
                return new ArrayList<>(content.profileGroups.keySet());
            }
        }

        @Override
        public List<String> getProfileKeys(String profileGroup) {
            synchronized (content) {
                return new ArrayList<>(content.profileGroups.getOrDefault(profileGroup, List.of()));
            }
        }

        @Override
        public String getStringProperty(ConfluenceUser user, String key) {
            synchronized (content) {
                return content.userDetails.getOrDefault(user.getKey().getStringValue(), Map.of()).get(key);
            }
        }

        @Override
        public void setStringProperty(ConfluenceUser user, String key, String value) {
            synchronized (content) {
                content.userDetails.computeIfAbsent(user.getKey().getStringValue(), k -> new LinkedHashMap<>()).put(key, value);
            }
            data.record("user-detail-written", user.getName(), key + "=" + value);
        }

        @Override
        public void removeProperty(ConfluenceUser user, String key) {
            boolean removed;
            synchronized (content) {
                Map<String, String> details = content.userDetails.get(user.getKey().getStringValue());
                removed = details != null && details.remove(key) != null;
            }
            if (removed) {
                data.record("user-detail-removed", user.getName(), key);
            }
        }
    }

    /**
     * Only the last successful login is kept here; Confluence's login records also track failed
     * logins.
     */
    public final class Logins implements LoginManager {
        @Override
        public LoginInfo getLoginInfo(String userName) {
            return data.user(userName).map(u -> {
                Long last;
                synchronized (content) {
                    last = content.lastLogins.get(u.getKey());
                }
                return new LoginInfo(last == null ? null : new Date(last));
            }).orElse(null);
        }
    }
}
