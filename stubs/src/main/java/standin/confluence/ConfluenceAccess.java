/*
 * Stand-in for Confluence's access and permission services (ConfluenceAccessManager,
 * SpacePermissionManager, PermissionManager, SpaceManager), evaluated over standin.HostData and
 * ConfluenceContent:
 * - licensed access: an active user in a group of the application "conf"; exemption: an active
 *   system administrator may use Confluence even without one (not with "NoExemptions");
 * - unlicensed authenticated access: any other active user, if the Confluence data allows it;
 * - VIEW on content: the user may use Confluence (no exemptions), holds VIEWSPACE in the space and
 *   passes the content's view restrictions, if it has any.
 * Each host service is a separate object (AccessManager, SpacePermissions, Permissions, Spaces), so
 * each is the only bean of its type in the plugin's context.
 */
package standin.confluence;

import com.atlassian.confluence.content.CustomContentEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.HostData;

public class ConfluenceAccess {
    /** The application whose access groups give Confluence seats. */
    public static final String APPLICATION_KEY = "conf";

    private final HostData data;
    private final ConfluenceContent content;
    /** Stable ids of (scope, permission, group) grants. */
    private final Map<String, Long> permissionIds = new HashMap<>();

    public ConfluenceAccess(HostData data, ConfluenceContent content) {
        this.data = data;
        this.content = content;
    }

    public AccessStatus getUserAccessStatus(ConfluenceUser user) {
        return accessStatus(user, true);
    }

    public AccessStatus getUserAccessStatusNoExemptions(ConfluenceUser user) {
        return accessStatus(user, false);
    }

    private AccessStatus accessStatus(ConfluenceUser user, boolean withExemptions) {
        if (!ConfluenceUsers.isActive(data, user)) {
            return AccessStatus.NO_ACCESS;
        }
        String name = user.getName();
        if (data.applicationsOf(name).stream().anyMatch(a -> APPLICATION_KEY.equals(a.key))) {
            return AccessStatus.LICENSED_ACCESS;
        }
        if (withExemptions && data.isSysadmin(name)) {
            return AccessStatus.LICENSED_ACCESS;
        }
        return content.unlicensedAuthenticatedAccess ? AccessStatus.UNLICENSED_AUTHENTICATED_ACCESS : AccessStatus.NO_ACCESS;
    }

    /** The groups holding the permission globally (space null) or in the space. */
    private List<String> groupsHolding(String permissionType, Space space) {
        if (space != null) {
            ConfluenceContent.SpaceEntry entry = content.space(space);
            ConfluenceContent.Grant grant = entry == null ? null : entry.permissions.get(permissionType);
            return grant == null ? List.of() : new ArrayList<>(grant.groups);
        }
        return switch (permissionType) {
            case "SYSTEMADMINISTRATOR" -> new ArrayList<>(data.sysadminGroups);
            case "ADMINISTRATECONFLUENCE" -> new ArrayList<>(data.adminGroups);
            case "USECONFLUENCE" -> data.application(APPLICATION_KEY).map(a -> new ArrayList<>(a.groups)).orElseGet(ArrayList::new);
            // Any other global permission, such as CREATESPACE, has no holders here and so is held
            // by no group, though Confluence lets groups hold such permissions.
            default -> List.of();
        };
    }

    public boolean groupHasPermission(String permissionType, Space space, String groupName) {
        return groupsHolding(permissionType, space).stream().anyMatch(g -> ConfluenceUsers.sameName(g, groupName));
    }

    public Map<String, Long> getGroupsForPermissionType(String permissionType, Space space) {
        Map<String, Long> result = new LinkedHashMap<>();
        String scope = space == null ? "global" : space.getKey();
        synchronized (permissionIds) {
            for (String group : groupsHolding(permissionType, space)) {
                // The ids are taken from the content's counter and stay stable per scope,
                // permission and group only while this object lives; they are not the ids of
                // permission entries that Confluence stores.
                result.put(group, permissionIds.computeIfAbsent(scope + "|" + permissionType + "|" + group, k -> content.nextId()));
            }
        }
        return result;
    }

    public boolean hasPermissionNoExemptions(ConfluenceUser user, Permission permission, ContentEntityObject target) {
        return hasPermission(user, permission, target, false);
    }

    /** The exemption lets a system administrator use Confluence unlicensed; space and page rules still apply. */
    public boolean hasPermission(ConfluenceUser user, Permission permission, ContentEntityObject target, boolean withExemptions) {
        // Every permission other than VIEW is denied here, whatever the user holds, whereas
        // Confluence's PermissionManager also evaluates permissions such as EDIT or REMOVE on
        // content.
        if (permission != Permission.VIEW || target == null || !accessStatus(user, withExemptions).canUseConfluence()) {
            return false;
        }
        if (target instanceof PersonalInformation || target instanceof CustomContentEntityObject) {
            return true;
        }
        AbstractPage page = target instanceof Comment comment ? comment.getContainer() : (AbstractPage) target;
        ConfluenceContent.SpaceEntry space = content.space(page.getSpace());
        ConfluenceContent.Grant view = space == null ? null : space.permissions.get("VIEWSPACE");
        if (view == null || !view.includes(data, user.getName())) {
            return false;
        }
        ConfluenceContent.Grant restrictions;
        synchronized (content) {
            restrictions = content.viewRestrictions.get(page.getId());
        }
        return restrictions == null || restrictions.isEmpty() || restrictions.includes(data, user.getName());
    }

    public List<Space> getAllSpaces(SpacesQuery query) {
        List<ConfluenceContent.SpaceEntry> entries;
        synchronized (content) {
            entries = new ArrayList<>(content.spaces.values());
        }
        List<Space> result = new ArrayList<>();
        for (ConfluenceContent.SpaceEntry entry : entries) {
            // Only the query's user and permission type filter the spaces here; any other criteria
            // a SpacesQuery carries, such as space keys, type or status, are ignored, though
            // Confluence's SpaceManager applies them.
            if (query.getUser() == null || holds(entry, query.getUser(), query.getPermissionType())) {
                result.add(entry.space);
            }
        }
        return result;
    }

    /** Whether the active user holds the space permission (any permission when type is null). */
    private boolean holds(ConfluenceContent.SpaceEntry entry, ConfluenceUser user, String permissionType) {
        if (!ConfluenceUsers.isActive(data, user)) {
            return false;
        }
        return entry.permissions.entrySet().stream()
                .filter(e -> permissionType == null || e.getKey().equals(permissionType))
                .anyMatch(e -> e.getValue().includes(data, user.getName()));
    }

    public AccessManager accessManager() {
        return new AccessManager();
    }

    public SpacePermissions spacePermissions() {
        return new SpacePermissions();
    }

    public Permissions permissions() {
        return new Permissions();
    }

    public Spaces spaces() {
        return new Spaces();
    }

    public final class AccessManager implements ConfluenceAccessManager {
        @Override
        public AccessStatus getUserAccessStatus(ConfluenceUser user) {
            return ConfluenceAccess.this.getUserAccessStatus(user);
        }

        @Override
        public AccessStatus getUserAccessStatusNoExemptions(ConfluenceUser user) {
            return ConfluenceAccess.this.getUserAccessStatusNoExemptions(user);
        }
    }

    public final class SpacePermissions implements SpacePermissionManager {
        @Override
        public boolean groupHasPermission(String permissionType, Space space, String groupName) {
            return ConfluenceAccess.this.groupHasPermission(permissionType, space, groupName);
        }

        @Override
        public Map<String, Long> getGroupsForPermissionType(String permissionType, Space space) {
            return ConfluenceAccess.this.getGroupsForPermissionType(permissionType, space);
        }
    }

    public final class Permissions implements PermissionManager {
        @Override
        public boolean hasPermissionNoExemptions(ConfluenceUser user, Permission permission, ContentEntityObject target) {
            return ConfluenceAccess.this.hasPermissionNoExemptions(user, permission, target);
        }

        @Override
        public boolean hasPermission(ConfluenceUser user, Permission permission, ContentEntityObject target) {
            return ConfluenceAccess.this.hasPermission(user, permission, target, true);
        }
    }

    public final class Spaces implements SpaceManager {
        @Override
        public List<Space> getAllSpaces(SpacesQuery query) {
            return ConfluenceAccess.this.getAllSpaces(query);
        }
    }
}
