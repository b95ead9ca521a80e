/* Stand-in for the Crowd search API: a searchable property of a user or group (a field or an attribute name). */
package com.atlassian.crowd.search.query.entity.restriction;

/**
 * A class here, but an interface in Crowd.
 */
public final class Property<V> {
    private final String propertyName;
    private final Class<V> propertyType;

    public Property(String propertyName, Class<V> propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Class<V> getPropertyType() {
        return propertyType;
    }

    @Override
    public String toString() {
        return propertyName;
    }
}
