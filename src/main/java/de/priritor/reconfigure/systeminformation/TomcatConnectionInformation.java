/*
 * Wraps a map from connector attribute names to values. Equality and hash code go only by that
 * map, so two connectors with equal attributes count as one element in a Set such as the server's
 * connections.
 */
package de.priritor.reconfigure.systeminformation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Map;
import java.util.Objects;

/**
 * One Tomcat connector: the attributes that could be read, by name.
 */
@JsonAutoDetect
public class TomcatConnectionInformation {

    private final Map<String, String> attributes;

    public TomcatConnectionInformation(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TomcatConnectionInformation that && Objects.equals(attributes, that.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(attributes);
    }
}
