/* Stand-in for the Bitbucket API: a person known by name. */
package com.atlassian.bitbucket.user;

public interface Person {
    String getName();
}
