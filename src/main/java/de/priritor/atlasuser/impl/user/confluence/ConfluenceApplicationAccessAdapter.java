/*
 * Reports Confluence as the single application key "conf" and answers which groups grant access to
 * it by asking the space permission manager for the groups holding the "USECONFLUENCE" permission
 * type. Any key other than "conf" or "ANY_APPLICATION" yields an empty set, and no user is ever
 * reported as having direct access.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceApplicationAccessAdapter implements ApplicationAccessAdapter {

    private final SpacePermissionManager spacePermissionManager;

    @Autowired
    public ConfluenceApplicationAccessAdapter(@ConfluenceImport SpacePermissionManager spacePermissionManager) {
        this.spacePermissionManager = spacePermissionManager;
    }

    @Override
    @Nonnull
    public Set<String> getAvailableApplicationKeys() {
        return Collections.singleton("conf");
    }

    @Override
    @Nonnull
    public Set<String> getGroupsGivingAccess(String applicationKey) {
        // A null key matches neither constant, so it also gets the empty set.
        if (!Objects.equals("conf", applicationKey) && !Objects.equals("ANY_APPLICATION", applicationKey)) {
            return Collections.emptySet();
        }

        // The group names are the keys of the returned map, so its values are dropped.
        return spacePermissionManager.getGroupsForPermissionType("USECONFLUENCE", null).keySet();
    }

    @Override
    @Nonnull
    public Set<String> getUsersWithDirectAccess(String applicationKey) {
        // No users are reported as having direct application access
        return Collections.emptySet();
    }
}
