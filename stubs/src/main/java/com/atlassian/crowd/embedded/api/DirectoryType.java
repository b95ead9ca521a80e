/* Stand-in for the Crowd embedded API: the kind of a user directory. */
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    UNKNOWN, INTERNAL, CONNECTOR, CUSTOM, DELEGATING, CROWD
}
