package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.user.Group;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Picks a group and a user with system administrator rights, used to perform actions that need
 * admin authority.
 */
@ConfluenceComponent
@ExportAsService
public class ConfluenceUtil {

    private final UserAccessor userAccessor;
    private static final Logger logger = LoggerFactory.getLogger(ConfluenceUtil.class);
    private final SpacePermissionManager spacePermissionManager;

    @Autowired
    public ConfluenceUtil(@ConfluenceImport UserAccessor userAccessor, @ConfluenceImport SpacePermissionManager spacePermissionManager) {
        this.userAccessor = userAccessor;
        this.spacePermissionManager = spacePermissionManager;
    }

    /**
     * Returns a ConfluenceUser object representing the user found by findExecutionUserName.
     *
     * @return A Confluence user object or Optional.empty() if none could be found.
     */
    @Nonnull
    public Optional<ConfluenceUser> findExecutionUser() {
        Optional<String> executionUsernameOptional = findExecutionUserName();

        if (executionUsernameOptional.isPresent()) {
            String executionUserName = executionUsernameOptional.get();
            logger.debug("Using {} as execution user", executionUserName);
            // If getUserByName returns null for this name, an empty Optional is returned.
            return Optional.ofNullable(userAccessor.getUserByName(executionUserName));
        }

        return Optional.empty();
    }

    /**
     * <p>Returns an Optional admin user to use for executions.</p>
     * <p>
     * Returns the first admin user it finds in the first group with SYSADMIN permission. The lookup order is:
     *  <ol><li>"admin"</li>
     *       <li>"administrator"</li>
     *       <li>the first group member whose name contains "admin"</li>
     *       <li>the first group member occurring in a group with SYSADMIN permission</li>
     *  </ol>
     *
     * @return An admin user name (Optional.empty() if none was found)
     */
    @Nonnull
    public Optional<String> findExecutionUserName() {
        Optional<Group> adminGroupOptional = findAnAdminGroup();
        if (adminGroupOptional.isPresent()) {
            Group adminGroup = adminGroupOptional.get();
            List<String> membersOfAdminGroup = userAccessor.getMemberNamesAsList(adminGroup);

            // The preferences are checked in order, each over the whole member list. An exact
            // "admin" beats "administrator", which beats any name containing "admin", ignoring
            // case.
            Optional<String> adminUser = membersOfAdminGroup
                    .stream()
                    .filter(username -> username.equalsIgnoreCase("admin"))
                    .findFirst();
            if (adminUser.isPresent()) {
                return adminUser;
            }

            // ok, let's be less strict
            adminUser = membersOfAdminGroup
                    .stream()
                    .filter(username -> username.equalsIgnoreCase("administrator"))
                    .findFirst();
            if (adminUser.isPresent()) {
                return adminUser;
            }

            // still not there? how about a user containing 'admin' in its name?
            adminUser = membersOfAdminGroup
                    .stream()
                    .filter(username -> username.toLowerCase().contains("admin"))
                    .findFirst();
            if (adminUser.isPresent()) {
                return adminUser;
            }

            // The group may have no members at all
            if (membersOfAdminGroup.isEmpty()) {
                // This guards the get(0) below against an empty group.
                return Optional.empty();
            }

            // We just pick the first member...
            String first = membersOfAdminGroup.get(0);
            logger.debug("Returning first member of confluence-users {}", first);
            return Optional.of(first);
        }

        return Optional.empty();
    }

    /**
     * Returns an Optional admin group.
     *
     * @return An admin group (Optional.empty() if none was found)
     */
    @Nonnull
    public Optional<Group> findAnAdminGroup() {
        // try to find an admin group using the spacePermissionManager
        // The group must also still exist; otherwise the other admin groups are searched.
        Group administrators = spacePermissionManager.groupHasPermission("SYSTEMADMINISTRATOR", null, "confluence-administrators")
                ? userAccessor.getGroup("confluence-administrators") : null;
        if (administrators != null) {
            return Optional.of(administrators);
        } else {
            Map<String, Long> adminGroups = spacePermissionManager.getGroupsForPermissionType("SYSTEMADMINISTRATOR", null);
            if (adminGroups == null || adminGroups.isEmpty()) {
                return Optional.empty();
            } else {
                // Map iteration order decides which group is picked when several hold the
                // permission. Null names and groups that no longer exist are skipped.
                for (Map.Entry<String, Long> entry : adminGroups.entrySet()) {
                    if (entry.getKey() == null) {
                        continue;
                    }

                    // return the first existing group we can find with the admin permission
                    Group group = userAccessor.getGroup(entry.getKey());
                    if (group != null) {
                        return Optional.of(group);
                    }
                }
            }
        }

        return Optional.empty();
    }

}
