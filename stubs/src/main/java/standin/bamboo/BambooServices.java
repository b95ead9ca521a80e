/*
 * Stand-in for the services Bamboo hands to the plugin: BambooUserManager, a view over the users and
 * groups of standin.HostData (a Bamboo user's key is its name; it is enabled while its account is
 * active, and its authorities are its groups).
 */
package standin.bamboo;

import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.crowd.embedded.api.Group;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.GrantedAuthorityImpl;
import org.acegisecurity.userdetails.UserDetails;

import standin.Host;
import standin.HostData;

public final class BambooServices {
    private BambooServices() {
    }

    public static void register(Host host) {
        if (!host.is("bamboo")) {
            return;
        }
        // Bamboo has no user key of its own: SAL's user key of a Bamboo user is its name.
        synchronized (host.data) {
            host.data.users.forEach(u -> u.key = u.name);
        }
        host.provide(BambooUserManager.class, new Users(host.data));
    }

    static final class Users implements BambooUserManager {
        private final HostData data;

        Users(HostData data) {
            this.data = data;
        }

        @Override
        public Group getGroup(String groupName) {
            return data.group(groupName).map(g -> (Group) new BambooGroup(g.name)).orElse(null);
        }

        @Override
        public UserDetails getBambooUser(String userName) {
            return data.user(userName).map(u -> (UserDetails) new BambooUser(u.name, u.active,
                    data.groupsOf(u.name).stream().map(GrantedAuthorityImpl::new).toArray(GrantedAuthority[]::new)))
                    .orElse(null);
        }
    }

    record BambooGroup(String name) implements Group {
        @Override
        public String getName() {
            return name;
        }
    }

    record BambooUser(String name, boolean enabled, GrantedAuthority[] authorities) implements UserDetails {
        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public GrantedAuthority[] getAuthorities() {
            return authorities.clone();
        }

        @Override
        public String getPassword() {
            // This throws here, whereas Acegi's UserDetails returns the password used to
            // authenticate the user.
            throw new UnsupportedOperationException("not used by the plugin");
        }

        @Override
        public boolean isAccountNonExpired() {
            return true;
        }

        @Override
        public boolean isAccountNonLocked() {
            return true;
        }

        @Override
        public boolean isCredentialsNonExpired() {
            return true;
        }
    }
}
