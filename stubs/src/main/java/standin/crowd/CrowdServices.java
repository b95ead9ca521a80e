/*
 * Stand-in for the Crowd services every host product hands to the plugin: the embedded
 * CrowdService and the DirectoryManager, both views over standin.HostData.
 */
package standin.crowd;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipsCreatedEvent;
import com.atlassian.crowd.event.user.UserAttributeStoredEvent;
import com.atlassian.crowd.model.membership.MembershipType;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.event.api.EventPublisher;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import standin.Host;
import standin.HostData;

public final class CrowdServices {
    private CrowdServices() {
    }

    public static void register(Host host) {
        StandInDirectoryManager directoryManager = new StandInDirectoryManager(host.data);
        host.provide(DirectoryManager.class, directoryManager);
        host.provide(CrowdService.class, new StandInCrowdService(directoryManager));
    }

    /**
     * For host code that stored user attributes through HostData itself (e.g. Jira's login
     * bookkeeping): publishes UserAttributeStoredEvent for them, as Crowd does after storing.
     */
    public static void userAttributesStored(Host host, HostData.User user, Collection<String> attributeNames) {
        publish(new UserAttributeStoredEvent(CrowdEntities.user(host.data, user), Set.copyOf(attributeNames)));
    }

    /**
     * For host code that added a membership through HostData itself (a product's own group API):
     * publishes GroupMembershipsCreatedEvent, as Crowd does. Changes made through the
     * DirectoryManager stand-in publish it already.
     */
    public static void membershipAdded(Host host, String userName, String groupName) {
        String user = host.data.user(userName).map(u -> u.name).orElse(userName);
        publish(new GroupMembershipsCreatedEvent(List.of(user), host.data.group(groupName).map(g -> g.name).orElse(groupName),
                MembershipType.GROUP_USER));
    }

    /** As membershipAdded, for a removed membership: publishes GroupMembershipDeletedEvent. */
    public static void membershipRemoved(Host host, String userName, String groupName) {
        String user = host.data.user(userName).map(u -> u.name).orElse(userName);
        publish(new GroupMembershipDeletedEvent(user, host.data.group(groupName).map(g -> g.name).orElse(groupName),
                MembershipType.GROUP_USER));
    }

    /** Publishes a Crowd event through the host's event publisher. */
    static void publish(Object event) {
        Host.current().service(EventPublisher.class).publish(event);
    }
}
