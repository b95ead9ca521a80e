/*
 * Exposes Jira application roles as plain strings: the key of each configured role, and the names
 * of the groups that grant a given role. Each call reads the roles afresh from the injected
 * ApplicationRoleManager, so nothing is cached between calls. The key ANY_APPLICATION is handled
 * by looking up each available key with the same method and merging the results.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraApplicationAccessAdapter implements ApplicationAccessAdapter {

    private final ApplicationRoleManager applicationRoleManager;

    private final static Logger logger = LoggerFactory.getLogger(JiraApplicationAccessAdapter.class);

    @Autowired
    public JiraApplicationAccessAdapter(@JiraImport ApplicationRoleManager applicationRoleManager) {
        this.applicationRoleManager = applicationRoleManager;
    }

    @Nonnull
    @Override
    public Set<String> getAvailableApplicationKeys() {
        // Role keys are turned into strings and collected into a set, so duplicates collapse and
        // the iteration order is not defined.
        return applicationRoleManager.getRoles().stream().map(role -> role.getKey().toString()).collect(Collectors.toSet());
    }

    @Nonnull
    @Override
    public Set<String> getGroupsGivingAccess(String applicationKeyString) {
        // For ANY_APPLICATION the result is the union over every real role key, so a group that
        // grants two roles appears only once in the HashSet.
        if (Objects.equals(applicationKeyString, "ANY_APPLICATION")) {
            final Set<String> ret = new HashSet<>();
            for (String key : getAvailableApplicationKeys()) {
                ret.addAll(getGroupsGivingAccess(key));
            }
            return ret;
        }

        // The first role whose key string equals the argument is used, and the match is exact and
        // case-sensitive.
        final ApplicationRole applicationRole = applicationRoleManager.getRoles().stream()
                .filter(role -> Objects.equals(role.getKey().toString(), applicationKeyString))
                .findFirst()
                .orElse(null);

        // An unknown key is not an error and yields an empty set; only a debug line is logged.
        if (applicationRole == null) {
            logger.debug("No applicationRole found for applicationKey {}, returning empty set.", applicationKeyString);
            return Collections.emptySet();
        }

        return applicationRole.getGroups().stream().map(Group::getName).collect(Collectors.toSet());
    }

    @Nonnull
    @Override
    public Set<String> getUsersWithDirectAccess(String applicationKey) {
        // Always empty, so no user is reported as having access except through a group.
        return Collections.emptySet();
    }
}
