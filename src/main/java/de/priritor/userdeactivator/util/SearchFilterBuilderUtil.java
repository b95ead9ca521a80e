/*
 * Helpers that add one search criterion at a time to a SearchFilterBuilder, so a caller can pass
 * one builder through a chain of add…Part calls. Most of them return the builder unchanged when
 * their input is empty or null and otherwise call the matching builder method. User keys are
 * resolved to usernames through the AtlasUserAdapter before they are used as include or exclude
 * sets or inside an AttributeFilter. A last-activity Period has the same meaning in the search
 * filter, in the per-user timestamp validation and in the readable border value: null means no
 * restriction, negative means no recorded activity, zero means any recorded activity, and positive
 * means activity older than now minus the period. Development periods are turned into milliseconds
 * by ReconfigureServiceImpl.
 */
package de.priritor.userdeactivator.util;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.impl.user.SearchFilterBuilder;
import de.priritor.userdeactivator.configuration.ReconfigureServiceImpl;
import de.priritor.userdeactivator.provider.MiscellaneousProvider;

import java.security.Principal;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchFilterBuilderUtil {

   private static final Logger log = LoggerFactory.getLogger(SearchFilterBuilderUtil.class);

   private static final String COMPILED_FOR_TESTING_MODE_MESSAGE = "Compiled for testing mode, operating using milliseconds. Millisecond count: {}";

   public static SearchFilterBuilder addExclusionKeysPart(final SearchFilterBuilder filterBuilder,
                                                          final Set<String> exclusionKeys, final AtlasUserAdapter atlasUserAdapter) {
      // An empty set adds no criterion. Unlike createInclusionKeysAttributeFilter, a null set is
      // not accepted here, because calling isEmpty on it throws a NullPointerException.
      if (exclusionKeys.isEmpty()) {
         return filterBuilder;
      }
      // Keys that resolve to no user are dropped during conversion, so the exclusion set can be
      // smaller than the key set.
      return filterBuilder.excludedUsernames(convertToUserNames(exclusionKeys, atlasUserAdapter));
   }

   public static SearchFilterBuilder addInclusionKeysPart(final SearchFilterBuilder filterBuilder,
                                                          final Set<String> inclusionKeys, final AtlasUserAdapter atlasUserAdapter) {
      if (inclusionKeys.isEmpty()) {
         return filterBuilder;
      }
      return filterBuilder.includedUsernames(convertToUserNames(inclusionKeys, atlasUserAdapter));
   }

   public static Optional<AttributeFilter> createInclusionKeysAttributeFilter(final Set<String> inclusionKeys, final AtlasUserAdapter atlasUserAdapter) {
      log.debug("Creating user inclusion filter for keys: {}", inclusionKeys);

      // Null and empty are both treated as "no inclusion restriction", and the caller gets an
      // empty Optional instead of a filter that matches nothing.
      if(inclusionKeys == null || inclusionKeys.isEmpty()) {
         return Optional.empty();

      } else {
         AttributeFilter filter = new AttributeFilter() {
            // The field initializer runs once, when the filter is created, so each user key is
            // looked up only once and not again for every tested user.
            private final Set<String> inclusionUserNames = convertToUserNames(inclusionKeys, atlasUserAdapter);

            @Override
            public List<String> getAttributeNames() {
               // Only this attribute is requested, because it is the only key that test reads from
               // the map.
               return Collections.singletonList("ATTR_NAME");
            }

            @Override
            public boolean test(Map<String, Set<String>> map) {
               log.debug("Inclusion keys filter, testing input: {}", map);
               Set<String> userNames = map.get("ATTR_NAME");
               log.debug("Inclusion keys filter, extracted user names: {}", userNames);

               // A user passes when any of its name values is in the resolved set. For example,
               // the set {alice} with a map entry {alice, a.smith} passes, while a map with no
               // ATTR_NAME entry fails.
               boolean filterEvaluationResult = userNames != null && !Collections.disjoint(inclusionUserNames, userNames);
               log.debug("Inclusion keys filter, evaluation result: {}", filterEvaluationResult);
               return filterEvaluationResult;
            }
         };

         return Optional.of(filter);
      }
   }

   @NotNull
   private static Set<String> convertToUserNames(final Set<String> userKeys, final AtlasUserAdapter atlasUserAdapter) {
      // Each key is looked up with readFirstUniqueUser by ATTR_USER_KEY, and keys with no
      // resulting user are silently skipped. Collecting into a set merges duplicates, so keys {k1,
      // k2, k3}, where k3 is unknown and k1 and k2 map to the same name, yield one name.
      Set<String> userNames = userKeys.stream()
            .map(userKey ->
                  atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_USER_KEY", userKey, -1L)).getResultingUser()
            )
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(Principal::getName)
            .collect(Collectors.toSet());
      log.debug("Converting user keys to user names: {} -> {}", userKeys, userNames);
      return userNames;
   }

   public static SearchFilterBuilder addActivityStatusPart(final SearchFilterBuilder filterBuilder, final Boolean activityStatus) {
      // The boxed Boolean allows a third state, and null means the activity state is not filtered.
      return activityStatus == null ? filterBuilder : filterBuilder.activityState(activityStatus);
   }

   public static SearchFilterBuilder addContentPatternPart(final SearchFilterBuilder filterBuilder,
                                                           final String contentPattern) {
      // A blank or whitespace-only pattern adds nothing, but a non-blank pattern is passed on
      // untrimmed.
      return contentPattern == null || contentPattern.trim().isEmpty() ? filterBuilder : filterBuilder.baseAttributesContain(contentPattern);
   }

   public static SearchFilterBuilder addInGroupsPart(final SearchFilterBuilder filterBuilder, final Set<String> inGroups) {
      return inGroups.isEmpty() ? filterBuilder : filterBuilder.inGroups(inGroups);
   }

   public static SearchFilterBuilder addNotInGroupsPart(final SearchFilterBuilder filterBuilder, final Set<String> notInGroups) {
      return notInGroups.isEmpty() ? filterBuilder : filterBuilder.notInGroups(notInGroups);
   }

   public static SearchFilterBuilder addApplicationAccessPart(final SearchFilterBuilder filterBuilder, final Set<String> applicationAccessSet) {

      // "none-any" takes precedence over every other value, so the set {none-any, any} leaves the
      // builder unchanged.
      if (applicationAccessSet.isEmpty() || applicationAccessSet.contains("none-any")) {
         return filterBuilder;

      } else {
         // "any" is checked before "none", so the set {any, none} selects ANY_APPLICATION. Without
         // either keyword, the whole set is passed as application names.
         if (applicationAccessSet.contains("any")) {
            return filterBuilder.applicationAccess("ANY_APPLICATION");

         } else if (applicationAccessSet.contains("none")) {
            return filterBuilder.applicationAccess("NO_APPLICATION");

         } else {
            return filterBuilder.applicationAccess(applicationAccessSet);
         }
      }
   }

   /**
    * Will exclude all users that were active in the given period (relative to current time). Ex. 1 year -> only inactive users will pass this filtering
    *
    * @param lastActivity period of time
    */
   public static SearchFilterBuilder addLastActivityPart(final SearchFilterBuilder filterBuilder, final Period lastActivity,
                                                         final boolean filterTimeSinceLastActivityByLogin) {
      if (lastActivity == null) {
         return filterBuilder;

      } else {
         // The checks run in a fixed order: negative, then zero, then the development period, then
         // a normal period. This keeps the branches in step with
         // validateLastActivityPeriodAgainstTimestamp and getLastActivityPeriodBorderTimestamp.
         if (lastActivity.isNegative()) {
            // only users without any activity start date
            return filterBuilder.lastKnownActivityPresent(false);

         } else if (Period.ZERO.equals(lastActivity)) {
            // every user with 'any' activity start date
            return filterBuilder.lastKnownActivityPresent(true);

         } else if (ReconfigureServiceImpl.isDevelopmentPeriod(lastActivity)) {
            // in testing mode the period is interpreted as milliseconds
            long millis = ReconfigureServiceImpl.getMillisecondsFromDevelopmentPeriod(lastActivity);
            log.debug(COMPILED_FOR_TESTING_MODE_MESSAGE, millis);
            // The cutoff is an epoch-millis instant. For example, with 60000 development
            // milliseconds and a current time T, only activity before T minus 60000 ms matches.
            SearchFilterBuilder searchFilterBuilder = filterBuilder.lastKnownActivityBefore(
                  ZonedDateTime.now().minus(millis, ChronoUnit.MILLIS).toInstant().toEpochMilli());
            return refineSearchFilterIfRequested(searchFilterBuilder, filterTimeSinceLastActivityByLogin);

         } else {
            // '<' period from last known activity date
            SearchFilterBuilder searchFilterBuilder = filterBuilder.lastKnownActivityBefore(
                  ZonedDateTime.now().minus(lastActivity).toInstant().toEpochMilli());
            // A normal period is subtracted by calendar rules in the system default zone, so P1M
            // taken from the last day of a month lands on the last valid day of the earlier month.
            return refineSearchFilterIfRequested(searchFilterBuilder, filterTimeSinceLastActivityByLogin);
         }
      }
   }

   /**
    * With the flag set, the last-activity comparison uses the login.lastLoginMillis attribute
    * instead of the builder's default activity attributes.
    */
   private static SearchFilterBuilder refineSearchFilterIfRequested(final SearchFilterBuilder searchFilterBuilder,
                                                                    final boolean filterTimeSinceLastActivityByLogin) {
      if (filterTimeSinceLastActivityByLogin) {
         // The return value of this call is not used, and the same builder instance is returned
         // afterwards.
         searchFilterBuilder.attributesForLastKnownActivity("login.lastLoginMillis");
      }
      return searchFilterBuilder;
   }

   /**
    * @return builder with search filter restricted to the given directory id, unless all directories (-4) are requested
    */
   public static SearchFilterBuilder addDirectoryPart(final SearchFilterBuilder filterBuilder,
                                                      final long directoryId, final boolean isOptimisedUserSearchForAnyDirectoryEnabled) {
      // The optimisation flag matters only for -4. For example, (-4, true) sets -1, (-4, false)
      // sets no directory restriction, and any other id such as 7 is set as given whatever the
      // flag is.
      if (isOptimisedUserSearchForAnyDirectoryEnabled && directoryId == -4L) {
         // all directories (-4) are searched as 'any directory' (-1) instead
         log.debug("Using optimised search across all directories");
         return filterBuilder.directoryId(-1L);
      } else {
         return directoryId == -4L ? filterBuilder : filterBuilder.directoryId(directoryId);
      }
   }

   /**
    * This public overload checks the period against one user's cached timestamp and writes
    * detailed diagnostics only when that check fails.
    */
   public static boolean validateLastActivityPeriodAgainstTimestamp(final MiscellaneousProvider mp,
                                                                    final Period lastActivity, final OptionalLong lastActivityCacheTimestampOptional, final AtlasUser user) {
      boolean isValid = validateLastActivityPeriodAgainstTimestamp(lastActivity, lastActivityCacheTimestampOptional);

      if(!isValid) {
         UserDetailUtil.logUserLastActivityTimestampValidationDetails(mp, lastActivity, lastActivityCacheTimestampOptional, user);
      }

      return isValid;
   }

   private static boolean validateLastActivityPeriodAgainstTimestamp(final Period lastActivity, final OptionalLong timestampOptional) {
      // An absent timestamp becomes null so that each branch below can test for "no activity
      // recorded" with a null check.
      Long timestamp = timestampOptional.isPresent() ? timestampOptional.getAsLong() : null;

      if (lastActivity == null) {
         // there is no validation in case of 'any' cutoff value
         return true;

      } else {
         if (lastActivity.isNegative()) {
            // only users without any timestamp should be accepted
            return timestamp == null;

         } else if (Period.ZERO.equals(lastActivity)) {
            // every user with an 'any' activity date should be accepted
            return timestamp != null;

         } else {
            // no timestamp -> user omitted
            if (timestamp == null) {
               // A positive period needs a known activity time to compare against, so a user with
               // no timestamp never passes it.
               return false;

            } else {
               if (ReconfigureServiceImpl.isDevelopmentPeriod(lastActivity)) {
                  // in testing mode the period is interpreted as milliseconds
                  long millis = ReconfigureServiceImpl.getMillisecondsFromDevelopmentPeriod(lastActivity);
                  log.debug(COMPILED_FOR_TESTING_MODE_MESSAGE, millis);
                  // The comparison is strict, so a timestamp equal to the cutoff fails. The cutoff
                  // is taken from a new now() on every call and can therefore be a little later
                  // than the one used when the search filter was built.
                  return timestamp < ZonedDateTime.now().minus(millis, ChronoUnit.MILLIS).toInstant().toEpochMilli();

               } else {
                  return timestamp < ZonedDateTime.now().minus(lastActivity).toInstant().toEpochMilli();
               }
            }
         }
      }
   }

   /**
    * Returns either a label for the null, negative and zero cases or the cutoff epoch millis as
    * text, using the same branch order as the filter and the validation, so diagnostics show the
    * border that was actually applied.
    */
   public static String getLastActivityPeriodBorderTimestamp(final Period lastActivity) {
      if (lastActivity == null) {
         return "any/not specified";

      } else {
         if (lastActivity.isNegative()) {
            return "not present";

         } else if (Period.ZERO.equals(lastActivity)) {
            return "present";

         } else {
            if (ReconfigureServiceImpl.isDevelopmentPeriod(lastActivity)) {
               // in testing mode the period is interpreted as milliseconds
               long millis = ReconfigureServiceImpl.getMillisecondsFromDevelopmentPeriod(lastActivity);
               log.debug(COMPILED_FOR_TESTING_MODE_MESSAGE, millis);
               return String.valueOf(ZonedDateTime.now().minus(millis, ChronoUnit.MILLIS).toInstant().toEpochMilli());

            } else {
               return String.valueOf(ZonedDateTime.now().minus(lastActivity).toInstant().toEpochMilli());
            }
         }
      }
   }

}
