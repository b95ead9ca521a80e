/* Stand-in for the host's SAL API: which form of the base URL is wanted. */
package com.atlassian.sal.api;

public enum UrlMode {
    /**
     * Only CANONICAL here; SAL's UrlMode also has ABSOLUTE, RELATIVE, RELATIVE_CANONICAL and AUTO.
     */
    CANONICAL
}
