/*
 * Stand-in for the services Bitbucket hands to the plugin: UserService, UserAdminService,
 * SecurityService, PermissionService, LicenseService, ClusterService, TopicService and
 * ApplicationPropertiesService (see BitbucketUsers and BitbucketSystem), and Bitbucket's
 * AuthenticationFailureEvent after a failed login.
 */
package standin.bitbucket;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.event.auth.AuthenticationFailureEvent;
import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.event.api.EventPublisher;

import standin.Host;
import standin.HostData;

public final class BitbucketServices {
    private static volatile BitbucketUsers users;

    private BitbucketServices() {
    }

    public static void register(Host host) {
        if (!host.is("bitbucket")) {
            return;
        }
        BitbucketUsers u = new BitbucketUsers(host);
        users = u;
        host.provide(UserService.class, u.new Users());
        host.provide(UserAdminService.class, u.new UserAdmin());
        host.provide(SecurityService.class, u.new Security());
        host.provide(PermissionService.class, u.new Permissions());
        host.provide(LicenseService.class, u.new Licence());
        BitbucketSystem.Cluster cluster = new BitbucketSystem.Cluster();
        host.provide(ClusterService.class, cluster);
        host.provide(TopicService.class, new BitbucketSystem.Topics(cluster));
        host.provide(ApplicationPropertiesService.class, new BitbucketSystem.Properties());
    }

    /** Publishes Bitbucket's AuthenticationFailureEvent for the user name given at a failed login. */
    public static void onFailedLogin(Host host, String userName) {
        host.service(EventPublisher.class).publish(new AuthenticationFailureEvent(userName));
    }

    /** Records the user's last authentication, as Bitbucket does after a successful login. */
    public static void onSuccessfulLogin(Host host, String userName) {
        if (users != null) {
            users.recordLogin(userName, System.currentTimeMillis());
            host.data.record("bitbucket-login", userName, null);
        }
    }

    /** The numeric Bitbucket id of a host user (its key if that is a number, else its position from 1). */
    public static int userId(Host host, HostData.User user) {
        // Unlike Bitbucket's stored ids, a position id changes when a user earlier in the host
        // data's list is removed or inserted.
        return BitbucketUsers.id(host.data, user);
    }
}
