/* Stand-in for the Crowd exception API: thrown when a user is not a member of the group it is removed from. */
package com.atlassian.crowd.exception;

public class MembershipNotFoundException extends Exception {
    public MembershipNotFoundException(String childName, String parentName) {
        super(childName + " is not a member of " + parentName);
    }
}
