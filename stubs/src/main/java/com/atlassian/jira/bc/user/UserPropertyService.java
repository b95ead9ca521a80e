/* Stand-in for the Jira host API: Jira's service for JSON properties on users (entity key = user key). */
package com.atlassian.jira.bc.user;

import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.user.ApplicationUser;

public interface UserPropertyService extends EntityPropertyService {
    PropertyKeys<ApplicationUser> getPropertiesKeys(ApplicationUser user, String userKey);

    PropertyResult getProperty(ApplicationUser user, String userKey, String propertyKey);

    SetPropertyValidationResult validateSetProperty(ApplicationUser user, String userKey, PropertyInput propertyInput);

    void setProperty(ApplicationUser user, SetPropertyValidationResult validationResult);

    DeletePropertyValidationResult validateDeleteProperty(ApplicationUser user, String userKey, String propertyKey);

    void deleteProperty(ApplicationUser user, DeletePropertyValidationResult validationResult);
}
