/* Stand-in for the Crowd embedded API: a restriction of a Crowd search (a tree of property and boolean restrictions). */
package com.atlassian.crowd.embedded.api;

public interface SearchRestriction {
}
