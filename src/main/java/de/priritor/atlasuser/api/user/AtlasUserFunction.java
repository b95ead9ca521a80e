package de.priritor.atlasuser.api.user;

/**
 * A function applied to each user by {@link AtlasUserAdapter#applyToAll}. The plugin applies no
 * such function, so the type carries no members.
 */
public interface AtlasUserFunction {
}
