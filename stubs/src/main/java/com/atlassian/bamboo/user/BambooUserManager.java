/* Stand-in for the Bamboo API: Bamboo's user manager (users and groups of the host's directories). */
package com.atlassian.bamboo.user;

import com.atlassian.crowd.embedded.api.Group;

import org.acegisecurity.userdetails.UserDetails;

public interface BambooUserManager {
    /** The group with this name, or null. */
    Group getGroup(String groupName);

    /** The user with this name, or null. */
    UserDetails getBambooUser(String userName);
}
