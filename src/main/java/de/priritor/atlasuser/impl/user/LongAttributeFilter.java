/*
 * Filters a map of attribute names to value sets by comparing one numeric value against a fixed
 * long. The base class finds the value and parses it. Each nested subclass supplies only the
 * comparison: equal, greater or equal, greater, lower or equal, or lower. Because the constructor
 * is private, only these nested classes can extend it.
 */
package de.priritor.atlasuser.impl.user;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class LongAttributeFilter extends AbstractAttributeFilter {
   private final long compareToValue;

   /**
    * Private constructor: only the nested comparison classes below can create instances.
    */
   private LongAttributeFilter(long compareToValue, @Nonnull String... attributeNames) {
      super(attributeNames);
      this.compareToValue = compareToValue;
   }

   public List<String> getAttributeNames() {
      return this.attributeNames;
   }

   /**
    * The attribute's parsed value comes first and the configured value second, so a subclass reads
    * as "value op compareToValue".
    */
   protected abstract boolean test(long longValue, long compareToValue);

   // Only the first attribute with a value is compared; a non-numeric value fails the filter
   public boolean test(Map<String, Set<String>> valueMap) {
      // Attribute names are checked in configured order; the first one with a non-empty set
      // decides the result and later names are never looked at. Example: GreaterOrEqual(10, "a",
      // "b") with a empty and b = {"12"} tests 12 >= 10 and returns true.
      for (String key : this.getAttributeNames()) {
         Set<String> values = valueMap.get(key);
         if (values != null && !values.isEmpty()) {
            try {
               // Only one element of the set is parsed, the first one the set's iterator returns;
               // for an unordered set with several values, which one that is depends on the set
               // implementation.
               long longValue = Long.parseLong(values.iterator().next());
               return this.test(longValue, this.compareToValue);
            } catch (NumberFormatException e) {
               return false;
            }
         }
      }

      // Reached when none of the attributes has a value, so a missing attribute never matches,
      // even for comparisons like lower-than.
      return false;
   }

   public static class EqualLongAttributeFilter extends LongAttributeFilter {
      public EqualLongAttributeFilter(long compareToValue,@Nonnull String... attributeNames) {
         super(compareToValue, attributeNames);
      }

      protected boolean test(long longValue, long compareToValue) {
         return longValue == compareToValue;
      }
   }

   public static class GreaterOrEqualLongAttributeFilter extends LongAttributeFilter {
      public GreaterOrEqualLongAttributeFilter(long compareToValue, @Nonnull String... attributeNames) {
         super(compareToValue, attributeNames);
      }

      protected boolean test(long longValue, long compareToValue) {
         return longValue >= compareToValue;
      }
   }

  public static class GreaterLongAttributeFilter extends LongAttributeFilter {
     public GreaterLongAttributeFilter(long compareToValue, @Nonnull String... attributeNames) {
        super(compareToValue, attributeNames);
     }

     protected boolean test(long longValue, long compareToValue) {
        return longValue > compareToValue;
     }
  }

   public static class LowerOrEqualLongAttributeFilter extends LongAttributeFilter {
      public LowerOrEqualLongAttributeFilter(long compareToValue, @Nonnull String... attributeNames) {
         super(compareToValue, attributeNames);
      }

      protected boolean test(long longValue, long compareToValue) {
         return longValue <= compareToValue;
      }
   }

   public static class LowerLongAttributeFilter extends LongAttributeFilter {
      public LowerLongAttributeFilter(long compareToValue, @Nonnull String... attributeNames) {
         super(compareToValue, attributeNames);
      }

      protected boolean test(long longValue, long compareToValue) {
         return longValue < compareToValue;
      }
   }
}
