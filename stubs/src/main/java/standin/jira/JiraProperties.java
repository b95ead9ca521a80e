/*
 * Stand-in for Jira's stored properties: JiraPropertySetFactory (named property sets),
 * UserPropertyManager (a property set per user) and UserPropertyService (JSON entity properties
 * on users). Held in memory, seeded from JiraData; every write is logged through HostData.record.
 */
package standin.jira;

import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import io.atlassian.fugue.Option;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.HostData;

/**
 * Property sets are built on first request and then cached per entity name or user key, so later
 * calls share one instance. User entity properties are JSON strings kept in JiraData's shared map,
 * and each change is split into a validate call and a write that throws on an invalid result.
 */
public final class JiraProperties {
    private JiraProperties() {
    }

    /** An in-memory property set that logs each write and removal in the host log. */
    static final class RecordingPropertySet extends MemoryPropertySet {
        private final HostData data;
        private final String owner;
        private final String userName;
        private boolean recording;

        RecordingPropertySet(HostData data, String owner, String userName, Map<String, String> seed) {
            this.data = data;
            this.owner = owner;
            this.userName = userName;
            init(null, null);
            seed.forEach(this::setString);
            recording = true;
        }

        @Override
        protected synchronized void setImpl(int type, String key, Object value) {
            super.setImpl(type, key, value);
            if (recording) {
                data.record("property-stored", userName, owner + ": " + key + "=" + value);
            }
        }

        @Override
        public synchronized void remove(String key) {
            boolean existed = exists(key);
            super.remove(key);
            if (existed) {
                data.record("property-removed", userName, owner + ": " + key);
            }
        }
    }

    public static final class Factory implements JiraPropertySetFactory {
        private final JiraData jira;
        private final Map<String, PropertySet> sets = new LinkedHashMap<>();

        public Factory(JiraData jira) {
            this.jira = jira;
        }

        @Override
        public synchronized PropertySet buildNoncachingPropertySet(String entityName) {
            return sets.computeIfAbsent(entityName, name -> new RecordingPropertySet(jira.host.data, "property set " + name, null,
                    jira.propertySets.getOrDefault(name, Map.of())));
        }
    }

    public static final class UserProperties implements UserPropertyManager {
        private final JiraData jira;
        private final Map<String, PropertySet> sets = new LinkedHashMap<>();

        public UserProperties(JiraData jira) {
            this.jira = jira;
        }

        @Override
        public synchronized PropertySet getPropertySet(ApplicationUser user) {
            if (user == null) {
                throw new IllegalArgumentException("No user given");
            }
            return sets.computeIfAbsent(user.getKey(), key -> new RecordingPropertySet(jira.host.data, "user properties", user.getName(),
                    jira.userProperties.getOrDefault(key, Map.of())));
        }
    }

    /**
     * JSON properties on users. The acting user must be active and be the user or an administrator;
     * values must be JSON; keys 1 to 255 characters.
     */
    public static final class UserPropertyServiceImpl implements UserPropertyService {
        private static final ObjectMapper JSON = new ObjectMapper();
        private final JiraData jira;

        public UserPropertyServiceImpl(JiraData jira) {
            this.jira = jira;
        }

        private Map<String, String> values(String userKey) {
            synchronized (jira.entityProperties) {
                return jira.entityProperties.computeIfAbsent(userKey, k -> new LinkedHashMap<>());
            }
        }

        private JiraIssues.Errors check(ApplicationUser actor, String userKey, String propertyKey) {
            JiraIssues.Errors errors = new JiraIssues.Errors();
            HostData.User acting = JiraUsers.hostUser(jira.host.data, actor);
            if (acting == null || !acting.active) {
                errors.add("No active acting user.");
            } else if (jira.host.data.userByKey(userKey).isEmpty()) {
                errors.add("The user with key " + userKey + " does not exist.");
            } else if (!acting.getKey().equals(userKey) && !jira.host.data.isAdmin(acting.name)) {
                errors.add("User " + acting.name + " may not edit the properties of " + userKey + ".");
            }
            if (propertyKey == null || propertyKey.isEmpty() || propertyKey.length() > 255) {
                errors.add("The property key must have 1 to 255 characters.");
            }
            return errors;
        }

        @Override
        public PropertyKeys<ApplicationUser> getPropertiesKeys(ApplicationUser user, String userKey) {
            synchronized (jira.entityProperties) {
                return new PropertyKeys<>(new ArrayList<>(values(userKey).keySet()));
            }
        }

        @Override
        public PropertyResult getProperty(ApplicationUser user, String userKey, String propertyKey) {
            String value;
            synchronized (jira.entityProperties) {
                value = values(userKey).get(propertyKey);
            }
            return new PropertyResult(value == null ? Option.none() : Option.some((EntityProperty) () -> value));
        }

        @Override
        public SetPropertyValidationResult validateSetProperty(ApplicationUser user, String userKey, PropertyInput propertyInput) {
            JiraIssues.Errors errors = check(user, userKey, propertyInput.getPropertyKey());
            try {
                if (propertyInput.getPropertyValue() == null || JSON.readTree(propertyInput.getPropertyValue()) == null) {
                    errors.add("The property value is empty.");
                }
            } catch (IOException e) {
                errors.add("The property value is no valid JSON.");
            }
            return new SetPropertyValidationResult(errors, userKey, propertyInput);
        }

        @Override
        public void setProperty(ApplicationUser user, SetPropertyValidationResult validationResult) {
            if (!validationResult.isValid()) {
                throw new IllegalArgumentException("Invalid: " + validationResult.getErrorCollection());
            }
            PropertyInput input = validationResult.getPropertyInput();
            synchronized (jira.entityProperties) {
                values(validationResult.getEntityKey()).put(input.getPropertyKey(), input.getPropertyValue());
            }
            jira.host.data.record("user-entity-property-stored", userName(validationResult.getEntityKey()),
                    input.getPropertyKey() + "=" + input.getPropertyValue());
        }

        @Override
        public DeletePropertyValidationResult validateDeleteProperty(ApplicationUser user, String userKey, String propertyKey) {
            JiraIssues.Errors errors = check(user, userKey, propertyKey);
            synchronized (jira.entityProperties) {
                if (!errors.hasAnyErrors() && !values(userKey).containsKey(propertyKey)) {
                    errors.add("The property " + propertyKey + " does not exist.");
                }
            }
            return new DeletePropertyValidationResult(errors, userKey, propertyKey);
        }

        @Override
        public void deleteProperty(ApplicationUser user, DeletePropertyValidationResult validationResult) {
            if (!validationResult.isValid()) {
                throw new IllegalArgumentException("Invalid: " + validationResult.getErrorCollection());
            }
            synchronized (jira.entityProperties) {
                values(validationResult.getEntityKey()).remove(validationResult.getPropertyKey());
            }
            jira.host.data.record("user-entity-property-removed", userName(validationResult.getEntityKey()),
                    validationResult.getPropertyKey());
        }

        private String userName(String userKey) {
            return jira.host.data.userByKey(userKey).map(u -> u.name).orElse(userKey);
        }
    }
}
