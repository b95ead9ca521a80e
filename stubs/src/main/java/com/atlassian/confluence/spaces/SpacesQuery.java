/* Stand-in for the Confluence host API: a query for spaces (optionally: for a user, with a space permission). */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.user.ConfluenceUser;

public final class SpacesQuery {
    private final ConfluenceUser user;
    private final String permissionType;

    private SpacesQuery(ConfluenceUser user, String permissionType) {
        this.user = user;
        this.permissionType = permissionType;
    }

    public static Builder newQuery() {
        return new Builder();
    }

    /** Null: any user. */
    public ConfluenceUser getUser() {
        return user;
    }

    /** Null: any permission. */
    public String getPermissionType() {
        return permissionType;
    }

    public static final class Builder {
        private ConfluenceUser user;
        private String permissionType;

        private Builder() {
        }

        public Builder forUser(ConfluenceUser user) {
            this.user = user;
            return this;
        }

        public Builder withPermission(String permissionType) {
            this.permissionType = permissionType;
            return this;
        }

        public SpacesQuery build() {
            return new SpacesQuery(user, permissionType);
        }
    }
}
