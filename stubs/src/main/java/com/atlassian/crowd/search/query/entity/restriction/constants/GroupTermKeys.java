/* Stand-in for the Crowd search API: the searchable properties of a group. */
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class GroupTermKeys {
    public static final Property<String> NAME = new Property<>("name", String.class);
    public static final Property<Boolean> ACTIVE = new Property<>("active", Boolean.class);

    private GroupTermKeys() {
    }
}
