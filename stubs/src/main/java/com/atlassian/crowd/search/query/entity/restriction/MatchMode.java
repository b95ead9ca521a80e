/* Stand-in for the Crowd search API: how a property restriction compares a value. */
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    EXACTLY_MATCHES, STARTS_WITH
}
