/* Stand-in for the Crowd embedded API: a group as the host hands it out. */
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
