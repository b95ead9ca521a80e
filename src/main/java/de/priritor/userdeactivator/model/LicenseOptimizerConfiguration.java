/*
 * Keeps free-form configuration properties whose JSON names have the form application_name, plus a
 * separately held list of string maps. Jackson sends each unmatched JSON field to setProperty,
 * which parses the name into a PropertyNameHolder key, trims string values and removes the entry
 * on null. getProperties turns the keys back into raw names in a sorted map for serialization.
 * Keys compare by trimmed application and name only, so names that differ just in surrounding
 * spaces share one entry.
 */
package de.priritor.userdeactivator.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Null fields are left out when serializing, such as an unset map list.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LicenseOptimizerConfiguration {

    protected final Map<PropertyNameHolder, Object> properties = new HashMap<>();

    private List<Map<String, String>> applicationAndFriendlyNameMaps;

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        // Builds a new TreeMap on each call, so keys come out sorted and edits to the result do
        // not reach properties; if two keys share a raw name, the merge keeps whichever value the
        // stream meets first.
        return properties.entrySet()
            .stream()
            .collect(Collectors.toMap(e -> e.getKey().rawName, e -> e.getValue(), (v1, v2) -> v1, TreeMap::new));
    }

    @JsonAnySetter
    public void setProperty(String rawName, Object value) {
        // HashMap.put on an equal key keeps the existing key object, so after "a" and then "a_"
        // the reported raw name stays "a".
        PropertyNameHolder holder = new PropertyNameHolder(rawName);

        if (value == null) {
            // A null value deletes the property instead of storing null.
            this.properties.remove(holder);
        } else if (value instanceof String) {
            // trim strings
            this.properties.put(holder, ((String) value).trim());
        } else {
            this.properties.put(holder, value);
        }
    }

    public List<Map<String, String>> getApplicationAndFriendlyNameMaps() {
        return applicationAndFriendlyNameMaps;
    }

    public void setApplicationAndFriendlyNameMaps(List<Map<String, String>> applicationAndFriendlyNameMaps) {
        this.applicationAndFriendlyNameMaps = applicationAndFriendlyNameMaps;
    }

    public static LicenseOptimizerConfiguration createDefaultConfiguration() {
        return new LicenseOptimizerConfiguration();
    }

    public static class PropertyNameHolder {

        private static final String SEPARATOR = "_";

        private static final int PROPERTY_NAME_INDEX_APPLICATION = 0;
        private static final int PROPERTY_NAME_INDEX_NAME = 1;

        protected final String application;
        protected final String name;

        protected final String rawName;

        /**
         * Always joins with the separator, so an empty name gives "app_", whereas the raw-name
         * constructor keeps "app" for input without an underscore; both holders are still equal.
         */
        protected PropertyNameHolder(String application, String name) {
            this.application = application.trim();
            this.name = name.trim();

            this.rawName = this.application + SEPARATOR + this.name;
        }

        public PropertyNameHolder(String rawName) {
            // Only the first underscore separates application and name, so "a_b_c" keeps "b_c" as
            // the name. A raw name without an underscore is kept as it is, with an empty name.
            String[] parts = rawName.split(SEPARATOR, 2);
            boolean hasName = parts.length > PROPERTY_NAME_INDEX_NAME;

            this.application = parts[PROPERTY_NAME_INDEX_APPLICATION].trim();
            this.name = hasName ? parts[PROPERTY_NAME_INDEX_NAME].trim() : "";

            // Rebuilt from the trimmed parts: " a _ b " becomes "a_b", while "a_" splits into "a"
            // and an empty name and stays "a_".
            this.rawName = hasName ? toRawForm(application, name) : application;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            PropertyNameHolder holder = (PropertyNameHolder) o;
            // rawName is left out of equality and hashing, so "a" and "a_" refer to the same
            // property.
            return Objects.equals(application, holder.application)
                && Objects.equals(name, holder.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(application, name);
        }

        public static String toRawForm(String application, String name) {
            return application + SEPARATOR + name;
        }

    }

}
