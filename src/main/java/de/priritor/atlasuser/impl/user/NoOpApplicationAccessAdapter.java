/*
 * Reports no applications, no groups granting access and no users with direct access. Every query
 * therefore yields an empty set. It is registered as the component for Bamboo and
 * Fisheye/Crucible.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.Set;

@BambooComponent
@FecruComponent
public class NoOpApplicationAccessAdapter implements ApplicationAccessAdapter {
   @Nonnull
   public Set<String> getAvailableApplicationKeys() {
      // Collections.emptySet is immutable, so callers must not try to add to the returned set.
      return Collections.emptySet();
   }

   @Nonnull
   public Set<String> getGroupsGivingAccess(String applicationKey) {
      return Collections.emptySet();
   }

   @Nonnull
   public Set<String> getUsersWithDirectAccess(String applicationKey) {
      return Collections.emptySet();
   }
}
