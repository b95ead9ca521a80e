/*
 * Answers admin and system-admin questions through the SAL UserManager for Jira, Confluence and
 * Bamboo. Each check takes two steps: it resolves the username to a profile, then asks the manager
 * about the profile's user key. When the profile cannot be found, it throws UserNotFoundException
 * instead of returning false.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@ConfluenceComponent
@BambooComponent
public class SalPermissionChecker implements PermissionChecker {
   private final UserManager salUserManager;

   /**
    * The UserManager is imported from the host application through the product-specific import
    * annotations.
    */
   @Autowired
   public SalPermissionChecker(@JiraImport @ConfluenceImport @BambooImport UserManager salUserManager) {
      this.salUserManager = salUserManager;
   }

   public boolean isAdmin(@Nonnull String username) throws UserNotFoundException {
      // The SAL admin checks work on a UserKey, so the username is first resolved to a profile to
      // obtain the key.
      UserProfile userProfile = this.salUserManager.getUserProfile(username);
      if (userProfile != null) {
         UserKey userKey = userProfile.getUserKey();
         return this.salUserManager.isAdmin(userKey);
      } else {
         // An unknown user is signalled as an exception, so callers can tell "not an admin" from
         // "no such user".
         throw new UserNotFoundException("Could not load userProfile for " + username);
      }
   }

   public boolean isSysAdmin(@Nonnull String username) throws UserNotFoundException {
      UserProfile userProfile = this.salUserManager.getUserProfile(username);
      if (userProfile != null) {
         UserKey userKey = userProfile.getUserKey();
         // Uses isSystemAdmin, the stricter check, unlike isAdmin above.
         return this.salUserManager.isSystemAdmin(userKey);
      } else {
         throw new UserNotFoundException("Could not load userProfile for " + username);
      }
   }
}
