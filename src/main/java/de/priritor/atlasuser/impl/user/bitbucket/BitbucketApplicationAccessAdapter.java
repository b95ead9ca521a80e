/*
 * Reports which groups and users hold Bitbucket's LICENSED_USER permission. It only answers for
 * the application key "stash" or the wildcard "ANY_APPLICATION". Both queries ask the
 * PermissionService for a single page that starts at offset 0 with a limit of 1048576, then
 * collect the names into a set, so duplicates collapse. Any other key, including null, gives an
 * empty set without calling the service.
 */
package de.priritor.atlasuser.impl.user.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.Person;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Retrieves which groups and users have access to Bitbucket, based on the licensed user permission.
 */
@BitbucketComponent
public class BitbucketApplicationAccessAdapter implements ApplicationAccessAdapter {


    private final PermissionService permissionService;

    @Autowired
    public BitbucketApplicationAccessAdapter(@BitbucketImport PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    @Override
    @Nonnull
    public Set<String> getAvailableApplicationKeys() {
        // "stash" is the only application key this adapter recognises, besides the wildcard that
        // the query methods also accept.
        return Collections.singleton("stash");
    }

    @Override
    @Nonnull
    public Set<String> getGroupsGivingAccess(String applicationKey) {
        // Objects.equals tolerates a null key, so null falls through to the empty result just like
        // "jira" would.
        if (!Objects.equals("stash", applicationKey) && !Objects.equals("ANY_APPLICATION", applicationKey)) {
            return Collections.emptySet();
        }
        // Only this one page is read, so the returned set holds at most 1048576 group names.
        final PageRequest pageRequest = new PageRequestImpl(0, 1048576);
        final Page<String> page = permissionService.getGrantedGroups(Permission.LICENSED_USER, pageRequest);
        // The page's group names are gathered into a set, and repeated names keep only one entry.
        return page.stream().collect(Collectors.toSet());
    }

    @Override
    @Nonnull
    public Set<String> getUsersWithDirectAccess(String applicationKey) {
        // This uses the same key filter as getGroupsGivingAccess, so both queries agree on which
        // keys are answered.
        if (!Objects.equals("stash", applicationKey) && !Objects.equals("ANY_APPLICATION", applicationKey)) {
            return Collections.emptySet();
        }
        final PageRequest pageRequest = new PageRequestImpl(0, 1048576);
        final Page<ApplicationUser> page = permissionService.getGrantedUsers(Permission.LICENSED_USER, pageRequest);
        // Each licensed user is reduced to its user name, so the set holds names rather than user
        // objects.
        return page.stream().map(Person::getName).collect(Collectors.toSet());
    }

}
