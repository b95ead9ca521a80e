/*
 * Gathers diagnostics about one user and logs them as JSON at debug level when a last-activity
 * check fails. collectUserDiagnostics looks the user up by user key, by name, and with a username
 * search, then adds the directory list, and packs the results into an immutable UserDiagnostics.
 * LastActivityTimestampValidationDetails copies that object and adds the requested period and its
 * border value from SearchFilterBuilderUtil.
 */
package de.priritor.userdeactivator.util;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.SimpleCancelHandle;
import de.priritor.userdeactivator.provider.MiscellaneousProvider;

import java.time.Period;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UserDetailUtil {

   private static final Logger log = LoggerFactory.getLogger(UserDetailUtil.class);

   private UserDetailUtil() {
      // utility
   }

   public static void logUserLastActivityTimestampValidationDetails(final MiscellaneousProvider mp,
                                                                    final Period lastActivity, final OptionalLong lastActivityCacheTimestampOptional, final AtlasUser user) {
      // The whole collection sits behind the debug check, so the adapter lookups and the directory
      // listing run only when debug logging is on.
      if (log.isDebugEnabled()) {
         LastActivityTimestampValidationDetails details = new LastActivityTimestampValidationDetails(
               collectUserDiagnostics(user, mp, lastActivityCacheTimestampOptional),
               lastActivity == null ? "any/not specified" : lastActivity.toString(),
               SearchFilterBuilderUtil.getLastActivityPeriodBorderTimestamp(lastActivity)
         );

         // If serialization produces no JSON, a fixed placeholder is logged so that the debug line
         // is still written.
         log.debug("Last activity timestamp validation details: {}", GlobalObjectMapper.serializeToJson(details)
               .orElse("<JSON serialization problem>"));
      }
   }

   public static UserDiagnostics collectUserDiagnostics(final AtlasUser user, final MiscellaneousProvider mp, final OptionalLong lastActivityCacheTimestampOptional) {
      UserSearchResult searchResult = null;
      try {
         // Searches by the user's name with directory id -3 and name sorting, using a new cancel
         // handle. If the search throws, searchResult stays null and the diagnostics get an empty
         // list.
         searchResult = mp.atlasUserAdapter.search(SearchFilter.builder().includedUsernames(user.getName()).directoryId(-3L).build(), SortBy.name(), new SimpleCancelHandle());
      } catch (InvalidSearchFilterException | AtlasUserOperationFailedException | DirectoryNotFoundException e) {
         // an empty list is used in case of any issues
         log.error("Unsuccessful Atlas User search", e);
      }

      // Lookups that find no user are stored as null, and an absent cache timestamp is also stored
      // as null, so the JSON shows them as missing values.
      return new UserDetailUtil.UserDiagnostics(
            lastActivityCacheTimestampOptional.isPresent() ? lastActivityCacheTimestampOptional.getAsLong() : null,
            user,
            mp.atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_USER_KEY", user.get("ATTR_USER_KEY").get(), -1L))
                  .getResultingUser().orElse(null),
            mp.atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", user.getName(), -1L))
                  .getResultingUser().orElse(null),
            searchResult == null ? Collections.emptyList() : StreamSupport.stream(searchResult.spliterator(), false)
                  .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList()),
            mp.directoryAdapter.getDirectories()
      );
   }

   /**
    * A holder with getters only. The lists are stored as the references passed in, not copied.
    */
   public static class UserDiagnostics {
      private final Long lastActivityCacheTimestamp;
      private final AtlasUser targetUser;
      private final AtlasUser firstUserWithTheSameUserKey;
      private final AtlasUser firstUserWithTheSameUsername;
      private final List<AtlasUser> usersWithTheSameUsername;
      private final List<AtlasUserDirectory> directories;

      public UserDiagnostics(final Long lastActivityCacheTimestamp, final AtlasUser targetUser,
                             final AtlasUser firstUserWithTheSameUserKey, final AtlasUser firstUserWithTheSameUsername,
                             final List<AtlasUser> usersWithTheSameUsername, final List<AtlasUserDirectory> directories) {
         this.lastActivityCacheTimestamp = lastActivityCacheTimestamp;
         this.targetUser = targetUser;
         this.firstUserWithTheSameUserKey = firstUserWithTheSameUserKey;
         this.firstUserWithTheSameUsername = firstUserWithTheSameUsername;
         this.usersWithTheSameUsername = usersWithTheSameUsername;
         this.directories = directories;
      }

      /**
       * Copies every field reference from another instance, which lets the subclass wrap an
       * already collected diagnostics object and add its own fields.
       */
      public UserDiagnostics(final UserDiagnostics userDiagnostics) {
         this(
               userDiagnostics.getLastActivityCacheTimestamp(),
               userDiagnostics.getTargetUser(), userDiagnostics.getFirstUserWithTheSameUserKey(),
               userDiagnostics.getFirstUserWithTheSameUsername(), userDiagnostics.getUsersWithTheSameUsername(),
               userDiagnostics.getDirectories()
         );
      }

      public Long getLastActivityCacheTimestamp() {
         return lastActivityCacheTimestamp;
      }

      public AtlasUser getTargetUser() {
         return targetUser;
      }

      public AtlasUser getFirstUserWithTheSameUserKey() {
         return firstUserWithTheSameUserKey;
      }

      public AtlasUser getFirstUserWithTheSameUsername() {
         return firstUserWithTheSameUsername;
      }

      public List<AtlasUser> getUsersWithTheSameUsername() {
         return usersWithTheSameUsername;
      }

      public List<AtlasUserDirectory> getDirectories() {
         return directories;
      }
   }

   private static final class LastActivityTimestampValidationDetails extends UserDetailUtil.UserDiagnostics {
      /**
       * Either "any/not specified" or the Period's ISO text, such as P1Y for one year.
       */
      private final String lastActivityPeriodSpecified;
      /**
       * Holds the text from getLastActivityPeriodBorderTimestamp: a label or the cutoff in epoch
       * millis.
       */
      private final String lastActivityBorderTsSpecified;

      public LastActivityTimestampValidationDetails(final UserDetailUtil.UserDiagnostics userDiagnostics,
                                                    final String lastActivityPeriodSpecified, final String lastActivityBorderTsSpecified) {
         super(userDiagnostics);
         this.lastActivityPeriodSpecified = lastActivityPeriodSpecified;
         this.lastActivityBorderTsSpecified = lastActivityBorderTsSpecified;
      }

      public String getLastActivityPeriodSpecified() {
         return lastActivityPeriodSpecified;
      }

      public String getLastActivityBorderTsSpecified() {
         return lastActivityBorderTsSpecified;
      }
   }

}
