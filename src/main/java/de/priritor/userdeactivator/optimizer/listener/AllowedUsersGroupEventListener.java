/*
 * Keeps the license access groups in step with membership changes to the groups configured for
 * optimization, as Crowd membership events arrive. For a removal, on Jira or Confluence, it reads
 * the running configuration of each supported application that is present. For every active one
 * whose optimized groups contain the group, it takes the user out of that application's access
 * group unless another optimized group still holds the user. For an addition, only on Confluence
 * and only when the group is optimized in an active conf configuration, each added user's key is
 * passed to the License Optimizer processor. The listener registers with the event publisher on
 * construction and unregisters when the bean is destroyed.
 */
package de.priritor.userdeactivator.optimizer.listener;

import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipsCreatedEvent;
import com.atlassian.crowd.model.membership.MembershipType;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.helper.LicenseOptimizerProcessor;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/*
 * Listens for group membership events on the groups configured for optimization and either, on Confluence,
 * passes users to the License Optimizer if they have been added to a group which is configured for Optimization
 * or removes users from the License Group if they have been removed from all optimization Groups.
 *
 * The general idea is that as soon as an admin add users (or groups of users) to a group which is used for the
 * optimization, the changes will be reflected as soon as possible.
 *
 */
@ConfluenceComponent
@JiraComponent
public class AllowedUsersGroupEventListener implements DisposableBean {

    /**
     * Appears only as the group name in the add handler's debug message; no group check reads it.
     */
    private static final String CONFLUENCE_USERS_GROUP = "confluence-users";

    private final Logger log = LoggerFactory.getLogger(AllowedUsersGroupEventListener.class);

    private final EventPublisher eventPublisher;

    /**
     * Used only by the add handler, which passes each added user's key to process.
     */
    private final LicenseOptimizerProcessor licenseOptimizerProcessor;

    /**
     * Supplies both handlers with the user profile lookup and the group helper that tests and
     * changes memberships.
     */
    private final ComponentProvider cp;

    /**
     * Queried on every event rather than cached here, so each handler works with whatever running
     * configuration it returns at that moment.
     */
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
    /**
     * Decides which platform branch each handler takes.
     */
    private final AtlasCompatApiFactory atlasCompatApiFactory;

    @Inject
    public AllowedUsersGroupEventListener(
            EventPublisher eventPublisher,
            LicenseOptimizerProcessor licenseOptimizerProcessor,
            ComponentProvider cp,
            LicenseOptimizerConfigurationService licenseOptimizerConfigurationService,
            AtlasCompatApiFactory atlasCompatApiFactory) {
        this.eventPublisher = eventPublisher;
        this.licenseOptimizerProcessor = licenseOptimizerProcessor;
        this.cp = cp;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
        this.atlasCompatApiFactory = atlasCompatApiFactory;
        // Registering here makes the handlers live as soon as the bean exists; destroy undoes it
        // so the publisher stops calling a disposed bean.
        eventPublisher.register(this);
    }

    @EventListener
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public final void userRemovedFromAllowedUsersGroup(GroupMembershipDeletedEvent groupMembershipDeletedEvent) {

        // Group-in-group memberships are ignored, so removing a nested group from an optimized
        // group changes no access; only direct user memberships go further.
        if (groupMembershipDeletedEvent.getMembershipType().equals(MembershipType.GROUP_GROUP)) return;

        // Keyed by application key, with each value built from that application's running
        // configuration. Keys missing from the running configuration get no entry, so on an
        // unconfigured instance the map stays empty and nothing happens.
        Map<String, LicenseOptimizerProcessor.ApplicationConfigurationValues> configurationValues = new HashMap<>();

        // On Jira up to three entries are collected, one per Jira application, and the same
        // removal is checked against each of them independently.
        if (atlasCompatApiFactory.isJiraPlatform()) {
            if (licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("jira-core")) {
                configurationValues.put(
                        "jira-core",
                        new LicenseOptimizerProcessor.ApplicationConfigurationValues(
                                licenseOptimizerConfigurationService
                                        .getRunningConfiguration()
                                        .get("jira-core")));
            }
            if (licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("jira-servicedesk")) {
                configurationValues.put(
                        "jira-servicedesk",
                        new LicenseOptimizerProcessor.ApplicationConfigurationValues(
                                licenseOptimizerConfigurationService
                                        .getRunningConfiguration()
                                        .get("jira-servicedesk")));
            }
            if (licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("jira-software")) {
                configurationValues.put(
                        "jira-software",
                        new LicenseOptimizerProcessor.ApplicationConfigurationValues(
                                licenseOptimizerConfigurationService
                                        .getRunningConfiguration()
                                        .get("jira-software")));
            }
        }
        // On Confluence only the conf entry is collected.
        if (atlasCompatApiFactory.isConfluencePlatform()
                && licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("conf")) {
            configurationValues.put(
                    "conf",
                    new LicenseOptimizerProcessor.ApplicationConfigurationValues(
                            licenseOptimizerConfigurationService
                                    .getRunningConfiguration()
                                    .get("conf")));
        }

        String nameOfTheGroupTheUserWasRemovedFrom = groupMembershipDeletedEvent.getGroupName();
        configurationValues.forEach((application, applicationConfigurationValues) -> {
            // Inactive configurations and those without optimized groups are skipped, so this
            // handler never touches their access groups.
            if (applicationConfigurationValues.active
                    && applicationConfigurationValues.optimizedGroups != null
                    && !applicationConfigurationValues.optimizedGroups.isEmpty()) {
                if (applicationConfigurationValues.optimizedGroups.contains(nameOfTheGroupTheUserWasRemovedFrom)) {
                    // Working on a copy leaves the configuration's own list unchanged when the
                    // group is dropped from it.
                    List<String> optimizedGroups = new ArrayList<>(applicationConfigurationValues.optimizedGroups);
                    // Remove the group the user has been removed from since we know for sure that the
                    // user is no longer in it
                    optimizedGroups.remove(nameOfTheGroupTheUserWasRemovedFrom);

                    // now, we check only if the user was removed from the group if it still belongs to any group
                    // that is used for optimization, this means if granting access to the L-Group

                    String userRemovedFromGroup = groupMembershipDeletedEvent.getEntityName();

                    // The entity name is looked up as a user name; if no profile is found, the
                    // event is ignored for this application.
                    UserProfile userProfile = cp.sp.userManager.getUserProfile(userRemovedFromGroup);

                    if (userProfile != null) {
                        // Example: with optimized groups A and B, a user removed from A leaves a
                        // copy holding only B. A user still in B keeps the access group, while a
                        // user in neither loses it.
                        if (!cp.ip.groupHelper.isUserInOneOfGroups(userProfile.getUserKey(), optimizedGroups)) {
                            cp.ip.groupHelper.removeFromGroup(
                                    userProfile.getUserKey(), applicationConfigurationValues.accessGroup);
                        }
                    }
                }
            }
        });
    }

    @EventListener
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public final void usersAddedToAllowedUsersGroup(GroupMembershipsCreatedEvent groupMemberShipsCreatedEvent) {

        // Runs only on Confluence; additions on Jira are not handled here.
        if (!atlasCompatApiFactory.isConfluencePlatform()) return;

        // Users added to an optimized group of an active Confluence configuration are handed to the
        // License Optimizer, which decides whether they are added to the License Group

        Map<String, LicenseOptimizerProcessor.ApplicationConfigurationValues> configurationValues = new HashMap<>();

        // The map holds at most the conf entry, and only when the running configuration has one.
        if (atlasCompatApiFactory.isConfluencePlatform()
                && licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("conf")) {
            configurationValues.put(
                    "conf",
                    new LicenseOptimizerProcessor.ApplicationConfigurationValues(
                            licenseOptimizerConfigurationService
                                    .getRunningConfiguration()
                                    .get("conf")));
        }

        // A lambda cannot assign a local variable, so the flag is held in an AtomicBoolean that
        // the forEach body sets.
        AtomicBoolean isConfluenceLicenseOptimizerActive = new AtomicBoolean(false);
        String groupName = groupMemberShipsCreatedEvent.getGroupName();
        configurationValues.forEach((application, applicationConfigurationValues) -> {
            if (applicationConfigurationValues.active
                    && applicationConfigurationValues.optimizedGroups != null
                    && applicationConfigurationValues.optimizedGroups.contains(groupName)) {
                // Set only when the conf configuration is active and lists the group; an inactive
                // configuration, or a group not in its optimized list, leaves it false.
                isConfluenceLicenseOptimizerActive.set(true);
            }
        });

        // Nothing is passed on unless the group is optimized and the memberships are direct user
        // memberships; group-in-group additions are ignored.
        if (!isConfluenceLicenseOptimizerActive.get()
                || groupMemberShipsCreatedEvent.getMembershipType().equals(MembershipType.GROUP_GROUP)) return;

        Collection<String> entityNames = groupMemberShipsCreatedEvent.getEntityNames();
        for (String username : entityNames) {
            // Null names in the event are skipped.
            if (username != null) {
                log.debug("User {} added to {}, passing it to LO now that will check if user needs to be added "
                        + "to the License Group if enabled at all.", username, CONFLUENCE_USERS_GROUP);
                // Optional.map turns a missing profile into an empty Optional, so users without a
                // profile are skipped instead of a null key reaching process.
                Optional.of(username)
                        .map(cp.sp.userManager::getUserProfile)
                        .map(UserProfile::getUserKey)
                        .ifPresent(licenseOptimizerProcessor::process);
            }
        }
    }

    @Override
    public final void destroy() {
        // Unregistering stops further events from reaching this listener once Spring disposes of
        // it.
        eventPublisher.unregister(this);
    }
}
