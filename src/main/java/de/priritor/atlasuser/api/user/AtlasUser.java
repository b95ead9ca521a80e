package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.impl.user.AtlasUserBuilder;

import jakarta.annotation.Nonnull;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

/**
 * An atlas user is a bean containing a Crowd user.
 * */
@Immutable
public interface AtlasUser extends Principal {

    /**
     * @return An AtlasUserBuilder to create a new AtlasUser
     * */
    static AtlasUserBuilder builder(){
        // Starts from an empty builder. Use newBuilder() to start from an existing user.
        return new AtlasUserBuilder();
    }

    /**
     * @return A new builder with the same properties set as the AtlasUser this is called on.
     * */
    default AtlasUserBuilder newBuilder(){
        // Seeds the builder with this user's properties, so the original object is never changed
        // by later builder calls.
        return new AtlasUserBuilder().from(this);
    }

    /**
     * @return An AtlasUserReference object to identify the user.
     * */
    @Nonnull AtlasUserReference getReference();

    /**
     * @param key The key to check for.
     * */
    boolean containsKey(@Nonnull String key);

    /**
     * @return All the users attributes as a map.
     * */
    Map<String, Set<String>> getAttributes();


    /**
     * @param other                The other object to check against.
     * @param ignoredAtributeNames User-attributes to skip, if these are different they are ignored.
     * @return  True if this object has the same crowd-user as the other one (name, email, etc) and the other objects attributes are a subset of this ones.
     * */
    boolean isEqualSuperset(AtlasUser other, Collection<String> ignoredAtributeNames);

    /**
     * @param other The other object to check against.
     * @param ignoreThese The attributes to ignore. These are keys only, not values.
     * @return True if this object has the same crowd-user as the other one (name, email, etc) and the other objects attributes are a subset of this ones.
     * */
    default boolean isEqualSuperset(AtlasUser other, String... ignoreThese){
        // Varargs overload. With no arguments it passes an empty list, so no attribute is ignored,
        // unlike the no-argument overload below.
        return isEqualSuperset(other, Arrays.asList(ignoreThese));
    }


    /**
     * @param other The other object to check against.
     * @return True if this object has the same crowd-user as the other one (name, email, etc) and the other objects attributes are a subset of this ones.
     * */
    default boolean isEqualSuperset(AtlasUser other){
        // The timestamp attribute is skipped so that two users which differ only in when they were
        // last written still compare equal.
        return isEqualSuperset(other, Collections.singleton("ATLAS_USER_TIMESTAMP"));
    }

    /**
     * @return True if the active attribute is set to "true" (case-insensitive)
     * */
    @JsonIgnore
    default boolean isActive() {
        // A missing attribute becomes "false". parseBoolean accepts only "true", ignoring case, so
        // a value like "yes" or "1" counts as inactive.
        return Boolean.parseBoolean(get("ATTR_ACTIVE").orElse("false"));
    }

    /**
     * @return true if the isAdmin or isSysadmin attributes are set
     * */
    @JsonIgnore
    default boolean isAdminOrSysAdmin() {
        // Either flag is enough. A missing or non-"true" value counts as false for that flag.
        return Boolean.parseBoolean(get("ATTR_IS_ADMIN").orElse("false")) ||
                Boolean.parseBoolean(get("ATTR_IS_SYSADMIN").orElse("false"));
    }

    /**
     * @return A set of keys of all attributes in this entity.
     * */
    @Nonnull
    @JsonIgnore
    Set<String> getAttributeKeys();

    /**
     * @param key The key whose value to return.
     * @return A set of strings, the values for the given key.
     * */
    @Nonnull
    @JsonIgnore
    public Set<String> getAttributeValues(@Nonnull String key);

    /**
     * Often times the attributes for a given key contain only one value. For simplicity this method was added.
     *
     * @param key The key to get the value for, if present.
     * @return The values for the key-value. If more than one value is present, the first is returned, no matter how it
     * sorts.
     * */
    @Nonnull
    @JsonIgnore
    public default Optional<String> get(@Nonnull String key){
        // With several values the one returned depends on the iteration order of the set returned
        // by getAttributeValues.
        Set<String> values = getAttributeValues(key);
        for (String s : values) {
            return Optional.of(s);
        }
        return Optional.empty();
    }
}
