/* Stand-in for the Jira host API: Jira's service for JSON properties on entities, with its validation results. */
package com.atlassian.jira.entity.property;

import com.atlassian.jira.util.ErrorCollection;

import io.atlassian.fugue.Option;

import java.util.List;

/**
 * This stub declares none of Jira's service methods, such as validateSetProperty, setProperty,
 * getProperty and deleteProperty, only the nested types that carry their inputs and results.
 */
public interface EntityPropertyService {
    /** A property to store: a JSON value under a key. */
    final class PropertyInput {
        private final String propertyValue;
        private final String propertyKey;

        public PropertyInput(String propertyValue, String propertyKey) {
            this.propertyValue = propertyValue;
            this.propertyKey = propertyKey;
        }

        public String getPropertyValue() {
            return propertyValue;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }

    /** The property keys of one entity. */
    final class PropertyKeys<E> {
        private final List<String> keys;

        public PropertyKeys(List<String> keys) {
            this.keys = keys;
        }

        public List<String> getKeys() {
            return keys;
        }
    }

    final class PropertyResult {
        private final Option<EntityProperty> entityProperty;

        public PropertyResult(Option<EntityProperty> entityProperty) {
            this.entityProperty = entityProperty;
        }

        public Option<EntityProperty> getEntityProperty() {
            return entityProperty;
        }
    }

    final class SetPropertyValidationResult {
        private final ErrorCollection errorCollection;
        private final String entityKey;
        private final PropertyInput propertyInput;

        public SetPropertyValidationResult(ErrorCollection errorCollection, String entityKey, PropertyInput propertyInput) {
            this.errorCollection = errorCollection;
            this.entityKey = entityKey;
            this.propertyInput = propertyInput;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public String getEntityKey() {
            return entityKey;
        }

        public PropertyInput getPropertyInput() {
            return propertyInput;
        }
    }

    final class DeletePropertyValidationResult {
        private final ErrorCollection errorCollection;
        private final String entityKey;
        private final String propertyKey;

        public DeletePropertyValidationResult(ErrorCollection errorCollection, String entityKey, String propertyKey) {
            this.errorCollection = errorCollection;
            this.entityKey = entityKey;
            this.propertyKey = propertyKey;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public String getEntityKey() {
            return entityKey;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }
}
