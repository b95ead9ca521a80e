/* Stand-in for the Confluence host API: a content permission. */
package com.atlassian.confluence.security;

public final class Permission {
    /**
     * Only VIEW here; Confluence also defines EDIT and others.
     */
    public static final Permission VIEW = new Permission("VIEW");

    private final String name;

    private Permission(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
