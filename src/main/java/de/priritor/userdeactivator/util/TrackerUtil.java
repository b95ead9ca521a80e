/*
 * Writes tracker entries through TrackerManager, either into one tracker per user, identified by
 * the user key, or into a shared system tracker per UTC day. Both paths build a value map holding
 * ACTION and MESSAGE, and the user path also adds USER_KEY and USER_NAME. The private addTracker
 * then appends the varargs as alternating key and value strings and passes the map to
 * addEntryToNewOrExistingTracker. The action constants are the values callers pass as the action.
 */
package de.priritor.userdeactivator.util;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.userdeactivator.tracker.TrackerEntry;
import de.priritor.userdeactivator.tracker.TrackerManager;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

@Named
public class TrackerUtil {

   public static final String TRACKER_SYSTEM_CUSTOM_ID_PREFIX = "SYSTEM_GENERAL_"; // followed by the start of the current day in epoch millis, so one system tracker per day
   public static final String TRACKER_ACTION_SYSTEM_EVENT = "system event";
   public static final String TRACKER_ACTION_USER_ACTIVATED = "user activated";
   public static final String TRACKER_ACTION_USER_DEACTIVATED = "user deactivated";
   public static final String TRACKER_ACTION_USER_ADDED_TO_GROUPS = "user added to groups";
   public static final String TRACKER_ACTION_USER_REMOVED_FROM_GROUPS = "user removed from groups";
   public static final String TRACKER_ACTION_USER_OMITTED = "user omitted";

   private final TrackerManager trackerManager;

   @Inject
   public TrackerUtil(final TrackerManager trackerManager) {
      this.trackerManager = trackerManager;
   }

   public void addSystemTracker(final TrackerEntry.Level level, final String action, final String message, final String... additionalValuesKeyValuePairs) {
      // Truncating the Instant gives midnight UTC, so every call on the same UTC day produces the
      // same id and goes to the same system tracker. The initial capacity covers the two base
      // values plus one entry per key/value pair.
      addTracker(TRACKER_SYSTEM_CUSTOM_ID_PREFIX + Instant.now().truncatedTo(ChronoUnit.DAYS).toEpochMilli(),
            level, prepareBaseValues(action, message, 2 + additionalValuesKeyValuePairs.length / 2), additionalValuesKeyValuePairs);
   }

   public void addTracker(final TrackerEntry.Level level, final AtlasUser user, final String action, final String message, final String... additionalValuesKeyValuePairs) {
      String userKey = user.get("ATTR_USER_KEY").get();

      // The capacity of 4 covers ACTION, MESSAGE, USER_KEY and USER_NAME, plus one entry for each
      // additional pair.
      Map<String, String> values = prepareBaseValues(action, message, 4 + additionalValuesKeyValuePairs.length / 2);
      values.put(TrackerEntry.CommonAttribute.USER_KEY.name(), userKey);
      values.put(TrackerEntry.CommonAttribute.USER_NAME.name(), user.get("ATTR_NAME").get());

      // The user key is also used as the tracker id, so all entries for a user go to the tracker
      // with that key.
      addTracker(userKey, level, values, additionalValuesKeyValuePairs);
   }

   private Map<String, String> prepareBaseValues(final String action, final String message, final int initialCapacity) {
      Map<String, String> values = new HashMap<>(initialCapacity);
      values.put(TrackerEntry.CommonAttribute.ACTION.name(), action);
      values.put(TrackerEntry.CommonAttribute.MESSAGE.name(), message);
      return values;
   }

   private void addTracker(final String trackerCustomId, final TrackerEntry.Level level, final Map<String, String> values, final String... additionalValuesKeyValuePairs) {
      // Even indexes are keys and the odd index after each is its value. An odd-length array
      // throws ArrayIndexOutOfBoundsException on the last key. Pairs are added after the base
      // values, so a pair whose key is ACTION replaces the action.
      for (int i = 0; i < additionalValuesKeyValuePairs.length; i += 2) {
         values.put(additionalValuesKeyValuePairs[i], additionalValuesKeyValuePairs[i + 1]);
      }

      trackerManager.addEntryToNewOrExistingTracker(trackerCustomId, level, values);
   }

}
