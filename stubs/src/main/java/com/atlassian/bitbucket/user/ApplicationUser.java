/* Stand-in for the Bitbucket API: a Bitbucket user, known by its numeric id and its name. */
package com.atlassian.bitbucket.user;

public interface ApplicationUser extends Person {
    int getId();
}
