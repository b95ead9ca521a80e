/* Stand-in for the Crowd search API: builds a restriction on one property, e.g. Restriction.on(NAME).startingWith("dev"). */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;

public final class Restriction {
    private Restriction() {
    }

    public static <V> PropertyRestrictionBuilder<V> on(Property<V> property) {
        return new PropertyRestrictionBuilder<>(property);
    }

    /**
     * The stub builder offers only exact and prefix matching; Crowd's also offers containing,
     * lessThan, greaterThan and more.
     */
    public static final class PropertyRestrictionBuilder<V> {
        private final Property<V> property;

        PropertyRestrictionBuilder(Property<V> property) {
            this.property = property;
        }

        public PropertyRestriction<V> exactlyMatching(V value) {
            return new PropertyRestriction<>(property, MatchMode.EXACTLY_MATCHES, value);
        }

        public PropertyRestriction<V> startingWith(V value) {
            return new PropertyRestriction<>(property, MatchMode.STARTS_WITH, value);
        }
    }
}
