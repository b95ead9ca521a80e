/*
 * Fills the attribute adapter role for Fisheye/Crucible with no application attributes. It reports
 * no keys, resolves no username or user key (returning null), and passes the builders it is given
 * back unchanged.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.model.user.User;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import de.priritor.atlasuser.api.UserKeyProvider;
import de.priritor.atlasuser.api.user.AtlasUser;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;

@FecruComponent
public class NoopApplicationAttributeAdapter implements ApplicationAttributeAdapter {
   public Collection<String> getKeys() {
      return Collections.emptyList();
   }

   @Nullable
   public String getUsernameForKey(@Nonnull String key) {
      return null;
   }

   /**
    * Returns the same builder without adding anything, so reading continues with whatever the
    * caller already set.
    */
   public AtlasUserBuilder readApplicationAttributes(User crowdUser, AtlasUserBuilder atlasUserBuilder, @Nullable Collection<String> knownKeys) {
      return atlasUserBuilder;
   }

   /**
    * Returns the result builder untouched and never uses the simulated builder, so no attribute
    * changes are recorded.
    */
   public AtlasUserResultBuilder updateApplicationAttributes(User crowdUser, AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder, @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
      return resultBuilder;
   }

   @Nullable
   public String getUserKeyForUsername(@Nonnull String username) {
      return null;
   }

   @Nullable
   public UserKeyProvider.UsernameAndDirectory getUsernameAndDirectoryForUserKey(@Nonnull String userKey) {
      return null;
   }
}
