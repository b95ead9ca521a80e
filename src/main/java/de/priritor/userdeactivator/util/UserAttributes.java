/*
 * Two shared public string constants that name user attribute keys.
 */
package de.priritor.userdeactivator.util;

public class UserAttributes {
   public static final String ATTRIBUTE_MAIL_SENT = "userdeactivator.mail.sent";

   public static final String ATTRIBUTE_AUTO_GROUPS_ADDED = "autoGroupsAdded";
}
