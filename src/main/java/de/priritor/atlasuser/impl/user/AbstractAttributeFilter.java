/*
 * Provides attribute filters that test a user's attribute map, where each attribute name maps to a
 * set of string values, against a fixed list of names given at construction. The shared base keeps
 * the names in an unmodifiable list. Each nested subclass applies its own test to every name: all
 * must be present, none may be present, or all must have a non-empty first value.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AttributeFilter;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractAttributeFilter implements AttributeFilter
{
    protected final List<String> attributeNames;

    protected AbstractAttributeFilter(@Nonnull String... attributeNames)
    {
        this.attributeNames = Collections.unmodifiableList(Arrays.asList(attributeNames));
    }

    public List<String> getAttributeNames()
    {
        return attributeNames;
    }

    public static class PresentAttributeFilter extends AbstractAttributeFilter
    {
        public PresentAttributeFilter(@Nonnull String... attributeNames)
        {
            super(attributeNames);
        }

        public boolean test(Map<String, Set<String>> valueMap)
        {
            // With no names the stream is empty and allMatch yields true, so the filter then
            // accepts any map.
            return this.attributeNames.stream().allMatch(valueMap::containsKey);
        }
    }

    public static class NotPresentAttributeFilter extends AbstractAttributeFilter
    {

        public NotPresentAttributeFilter(@Nonnull String... attributeNames)
        {
            super(attributeNames);
        }

        public boolean test(Map<String, Set<String>> valueMap)
        {
            // A key mapped to null or to an empty set still counts as present and fails this
            // filter; an empty name list always passes.
            return this.attributeNames.stream().noneMatch(valueMap::containsKey);
        }
    }

    public static class NotEmptyAttributeFilter extends AbstractAttributeFilter
    {
        public NotEmptyAttributeFilter(@Nonnull String... attributeNames)
        {
            super(attributeNames);
        }


        public boolean test(Map<String, Set<String>> valueMap)
        {
            return this.attributeNames.stream().allMatch((key) -> {
                Set<String> values = valueMap.get(key);
                // Only the first value the set's iterator returns is checked, so a missing key, an
                // empty set or a first value of "" each fail the whole filter.
                return values != null && !values.isEmpty() ? !values.iterator().next().isEmpty() : false;
            });
        }
    }
}
