/*
 * Stand-in for the host's SAL user services (UserManager, user profiles, LocaleResolver,
 * TimeZoneManager, WebSudoManager): answered from the stand-in host's user directory (HostData).
 */
package standin.common;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;

import standin.Host;
import standin.HostData;

public class StandInUserManager implements UserManager {
    /** User attributes (HostData) that hold a user's own locale (e.g. "de-DE") and time zone (e.g. "Europe/Berlin"). */
    static final String ATTR_LOCALE = "locale";
    static final String ATTR_TIME_ZONE = "timezone";

    private final Host host;

    public StandInUserManager(Host host) {
        this.host = host;
    }

    /** The name of the user logged in on the request (or, without one, on the current thread). */
    static String remoteUserName(HttpServletRequest request) {
        String name = request == null ? null : request.getRemoteUser();
        return name != null ? name : Host.currentUser();
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        return getUserProfile(remoteUserName(request));
    }

    @Override
    public UserKey getRemoteUserKey(HttpServletRequest request) {
        UserProfile profile = getRemoteUser(request);
        return profile == null ? null : profile.getUserKey();
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return host.data.user(username).map(Profile::new).orElse(null);
    }

    @Override
    public UserProfile getUserProfile(UserKey userKey) {
        return userKey == null ? null : host.data.userByKey(userKey.getStringValue()).map(Profile::new).orElse(null);
    }

    private Optional<String> nameOf(UserKey userKey) {
        return userKey == null ? Optional.empty() : host.data.userByKey(userKey.getStringValue()).map(u -> u.name);
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return nameOf(userKey).map(host.data::isAdmin).orElse(false);
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return nameOf(userKey).map(host.data::isSysadmin).orElse(false);
    }

    @Override
    public boolean isUserInGroup(UserKey userKey, String group) {
        return nameOf(userKey).map(name -> host.data.isMember(name, group)).orElse(false);
    }

    /** LocaleResolver: the user's "locale" attribute, else the host's default. */
    public Locale getLocale(UserKey userKey) {
        return attribute(userKey, ATTR_LOCALE).map(Locale::forLanguageTag).orElse(Locale.getDefault());
    }

    /** TimeZoneManager: the user's "timezone" attribute, else the host's default. */
    public TimeZone getUserTimeZone(UserKey userKey) {
        return attribute(userKey, ATTR_TIME_ZONE).map(TimeZone::getTimeZone).orElse(TimeZone.getDefault());
    }

    private Optional<String> attribute(UserKey userKey, String name) {
        if (userKey == null) {
            return Optional.empty();
        }
        return host.data.userByKey(userKey.getStringValue())
                .map(u -> u.attributes.getOrDefault(name, List.of()))
                .filter(values -> !values.isEmpty())
                .map(values -> values.get(0));
    }

    /**
     * WebSudoManager: the stand-in host has no separate secure-session step, so a logged-in
     * administrator's request counts as elevated.
     */
    public boolean canExecuteRequest(HttpServletRequest request) {
        String name = remoteUserName(request);
        return name != null && host.data.isAdmin(name);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** A user's profile, read from the host data when asked. */
    private final class Profile implements UserProfile {
        private final HostData.User user;

        Profile(HostData.User user) {
            this.user = user;
        }

        @Override
        public UserKey getUserKey() {
            return new UserKey(user.getKey());
        }

        @Override
        public String getUsername() {
            return user.name;
        }

        @Override
        public String getFullName() {
            return user.displayName != null ? user.displayName : user.name;
        }

        @Override
        public String getEmail() {
            return user.email;
        }

        @Override
        public URI getProfilePictureUri() {
            return URI.create("/host/avatar/" + encode(user.getKey()));
        }

        @Override
        public URI getProfilePictureUri(int width, int height) {
            return URI.create("/host/avatar/" + encode(user.getKey()) + "?width=" + width + "&height=" + height);
        }

        @Override
        public URI getProfilePageUri() {
            String name = encode(user.name);
            return URI.create(switch (host.product) {
                case "jira" -> "/secure/ViewProfile.jspa?name=" + name;
                case "confluence" -> "/display/~" + name;
                case "bitbucket" -> "/users/" + name;
                default -> "/browse/user/" + name;
            });
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Profile other && other.user.getKey().equals(user.getKey());
        }

        @Override
        public int hashCode() {
            return user.getKey().hashCode();
        }

        @Override
        public String toString() {
            return "UserProfile[" + user.name + " (" + user.getKey() + ")]";
        }
    }
}
