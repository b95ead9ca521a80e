/*
 * Reports two users that carry the same value for an attribute that must be unique. Both user
 * names and the attribute are kept for callers. The message passed to super also points the reader
 * to a help article.
 */
package de.priritor.atlasuser.api.exception;

import jakarta.annotation.Nonnull;

/**
 * This exception is thrown when an attribute is not unique in your AD.
 */
public class AttributeNotUniqueException extends Exception {

    @Nonnull
    private final String attributeName;
    @Nonnull
    private final String attributeValue;
    @Nonnull
    private final String user1;
    @Nonnull
    private final String user2;

    public AttributeNotUniqueException(@Nonnull final String attributeName, @Nonnull final String attributeValue, @Nonnull final String user1, @Nonnull final String user2) {
        // With attributeName "mail", attributeValue "x1", user1 "u1" and user2 "u2", the message
        // starts "Attribute mail with value x1 is found on u1 and u2."
        super("Attribute " + attributeName + " with value " + attributeValue
            + " is found on " + user1 + " and " + user2
            + ". Please read the following article for more details and how to resolve this: https://docs.vendor.example/go/usersync/attributenotuniqueexception");
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
        this.user1 = user1;
        this.user2 = user2;
    }

    @Nonnull
    public String getAttributeName() {
        return this.attributeName;
    }

    @Nonnull
    public String getAttributeValue() {
        return this.attributeValue;
    }

    @Nonnull
    public String getUser1() {
        return user1;
    }

    @Nonnull
    public String getUser2() {
        return user2;
    }
}
