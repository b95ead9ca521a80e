package de.priritor.atlasuser.impl;

/**
 * A lookup of attribute name -&gt; attribute value -&gt; users, which adapters may be handed to avoid
 * repeated searches. The plugin never builds one, so the adapters always receive null and look users
 * up themselves; the type carries no members.
 */
public final class AttributeIndex {

    /**
     * No instance can be created, so every AttributeIndex argument is null.
     */
    private AttributeIndex() {
    }
}
