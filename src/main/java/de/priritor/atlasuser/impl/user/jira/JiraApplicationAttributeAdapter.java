/*
 * Maps Jira-specific user data into and out of the generic AtlasUser attribute model, and every
 * attribute it owns starts with JIRA. or is ATTR_USER_KEY. Reading finds the Jira user for a Crowd
 * user. It copies the user key, selected string properties from the user's PropertySet and entity
 * properties read as a system administrator, and then hands the user key to the profile and
 * profile picture adapters. Updating runs the PropertySet, entity properties, organizations,
 * profile and picture steps in that order and stops when the result builder reports FAILED. When a
 * simulated builder is passed, changes go into it instead of Jira, which gives a dry run.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.crowd.model.user.User;
import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.UserKeyProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.ApplicationAttributeAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.atlasuser.impl.user.communardo.CommunardoUserProfileAdapter;

import io.atlassian.fugue.Option;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraApplicationAttributeAdapter implements ApplicationAttributeAdapter, HostProductProvider {
    private final static Logger logger = LoggerFactory.getLogger(JiraApplicationAttributeAdapter.class);

    /**
     * Attribute prefixes pair with Jira property prefixes: the attribute JIRA.PROP.x stands for
     * the Jira property jira.meta.x, and JIRA.HIDDEN.x stands for atlasuser.x.
     */
    private static final String PREFIX_PROPERTIES = "PROP.";
    private static final String JIRA_PREFIX_PROPERTIES = "jira.meta.";
    private static final String PREFIX_HIDDEN_PROPERTY = "HIDDEN.";
    private static final String JIRA_PREFIX_HIDDEN_PROPERTY = "atlasuser.";
    /**
     * Public so the validator can find entity property attributes, such as JIRA.EPROP.x, and check
     * that their values are valid JSON.
     */
    public static final String PREFIX_ENTITY_PROPERTIES = "EPROP.";

    /**
     * Jira services are imported from the host, and the other collaborators are components of this
     * plugin, all supplied through the constructor.
     */
    private final UserManager jiraUserManager;
    private final UserPropertyManager userPropertyManager;
    private final UserPropertyService userPropertyService;
    private final UserKeyService userKeyService;

    private final AtlasCompatApiFactory atlasCompatApiFactory;
    private final JiraUtil jiraUtil;
    private final CommunardoUserProfileAdapter communardoUserProfileAdapter;
    private final JiraProfilePictureAdapter jiraProfilePictureAdapter;

    @Autowired
    public JiraApplicationAttributeAdapter(@JiraImport("jiraUserManager") UserManager jiraUserManager,
                                           @JiraImport UserPropertyManager userPropertyManager,
                                           @JiraImport UserPropertyService userPropertyService,
                                           @JiraImport UserKeyService userKeyService,
                                           AtlasCompatApiFactory atlasCompatApiFactory,
                                           JiraUtil jiraUtil,
                                           CommunardoUserProfileAdapter communardoUserProfileAdapter,
                                           JiraProfilePictureAdapter jiraProfilePictureAdapter) {
        this.jiraUserManager = jiraUserManager;
        this.userPropertyManager = userPropertyManager;
        this.userPropertyService = userPropertyService;
        this.userKeyService = userKeyService;
        this.atlasCompatApiFactory = atlasCompatApiFactory;
        this.jiraUtil = jiraUtil;
        this.communardoUserProfileAdapter = communardoUserProfileAdapter;
        this.jiraProfilePictureAdapter = jiraProfilePictureAdapter;
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.JIRA;
    }

    @Override
    public Collection<String> getKeys() {
        return Collections.emptyList();
    }

    @Nullable
    @Override
    public String getUserKeyForUsername(@Nonnull String username) {
        // Delegates to Jira's key lookup, so the result may be null when no user has that name.
        return userKeyService.getKeyForUsername(username);
    }

    @Nullable
    @Override
    public String getUsernameForKey(@Nonnull String key) {
        // An unknown key gives null rather than an exception, and the same holds for the next
        // method.
        final ApplicationUser applicationUser = jiraUserManager.getUserByKey(key);
        if (applicationUser == null) {
            return null;
        }
        return applicationUser.getUsername();
    }

    @Nullable
    @Override
    public UserKeyProvider.UsernameAndDirectory getUsernameAndDirectoryForUserKey(@Nonnull String userKey) {
        final ApplicationUser applicationUser = jiraUserManager.getUserByKey(userKey);
        if (applicationUser == null) {
            return null;
        }
        return new UserKeyProvider.UsernameAndDirectory(applicationUser.getUsername(), applicationUser.getDirectoryId());
    }

    @Override
    public AtlasUserBuilder readApplicationAttributes(User crowdUser, AtlasUserBuilder atlasUserBuilder,
                                                      @Nullable Collection<String> knownKeys) {
        // The Jira user is matched by name within the Crowd user's own directory. When none
        // matches, the builder is returned unchanged and no profile delegate is called.
        final ApplicationUser applicationUser = jiraUserManager.findUserInDirectory(crowdUser.getName(), crowdUser.getDirectoryId());
        if (applicationUser != null) {
            // The Jira user key is always copied, separate from the JIRA.-prefixed attributes.
            atlasUserBuilder.with("ATTR_USER_KEY", applicationUser.getKey());
            final PropertySet propertySet = userPropertyManager.getPropertySet(applicationUser);
            // Only properties of the STRING type are listed, so properties of any other type are
            // never copied.
            for (Object keyObj : propertySet.getKeys(PropertySet.STRING)) {
                final String key = (String) keyObj;
                // For example, jira.meta.dept=Sales becomes the attribute JIRA.PROP.dept=Sales,
                // and a null value under this prefix is skipped.
                if (key.startsWith(JIRA_PREFIX_PROPERTIES)) {
                    final String value = propertySet.getString(key);
                    if (value != null) {
                        final String shortenedKey = key.substring(JIRA_PREFIX_PROPERTIES.length());
                        atlasUserBuilder.with("JIRA." + PREFIX_PROPERTIES + shortenedKey, value);
                    }
                } else if (key.startsWith(JIRA_PREFIX_HIDDEN_PROPERTY)) {
                    // Hidden properties are copied even when getString returns null, unlike the
                    // jira.meta. branch above.
                    final String value = propertySet.getString(key);
                    final String shortendedKey = key.substring(JIRA_PREFIX_HIDDEN_PROPERTY.length());
                    atlasUserBuilder.with("JIRA." + PREFIX_HIDDEN_PROPERTY + shortendedKey, value);
                } else {
                    // Properties with any other prefix are left out of the AtlasUser.
                    logger.debug("Skipping property {}", key);
                }
            }

            readEntityProperties(atlasUserBuilder, applicationUser);

            // Both delegates are given the Jira user key, not the username, and they add their
            // attributes to the same builder.
            communardoUserProfileAdapter.readProfileAttributes(applicationUser.getKey(), atlasUserBuilder);
            jiraProfilePictureAdapter.readProfilePictureAttributes(applicationUser.getKey(), atlasUserBuilder);
        }
        return atlasUserBuilder;
    }

    /**
     * Reads every entity property of the user as the system administrator that jiraUtil finds, and
     * stores each one under JIRA.EPROP. plus its key. For example, the property prefs becomes
     * JIRA.EPROP.prefs with its raw stored value. Without such an administrator nothing is read
     * and only an error is logged, so the read itself still goes on.
     */
    private void readEntityProperties(AtlasUserBuilder atlasUserBuilder, ApplicationUser applicationUser) {

        final Optional<ApplicationUser> execUserOpt = jiraUtil.findSystemAdmin();
        if (!execUserOpt.isPresent()) {
            logger.error("Could not find any user with System Administrator privileges!");
            return;
        }
        final ApplicationUser execUser = execUserOpt.get();
        final EntityPropertyService.PropertyKeys<?> keys = userPropertyService
                .getPropertiesKeys(execUser, applicationUser.getKey());
        for (String propertyKey : keys.getKeys()) {
            final EntityPropertyService.PropertyResult propertyResult = userPropertyService.getProperty(execUser, applicationUser.getKey(),
                    propertyKey);
            // getOrNull turns the Option into null, so a key that is listed but not returned is
            // logged and skipped.
            final EntityProperty entityProperty = propertyResult.getEntityProperty().getOrNull();
            if (entityProperty != null) {
                final String propertyValue = entityProperty.getValue();
                final String completeKey = "JIRA." + PREFIX_ENTITY_PROPERTIES + propertyKey;
                atlasUserBuilder.with(completeKey, propertyValue);
            } else {
                logger.warn("key {} has null-value for user {}", propertyKey, applicationUser.getUsername());
            }
        }
    }

    /**
     * Brings the user's entity properties in line with the JIRA.EPROP. attributes of atlasUser. A
     * present value that differs from the stored one is validated and set. An absent value deletes
     * the property if it exists. Properties that have no matching attribute are left alone. In
     * dry-run mode the simulated builder is changed instead of Jira.
     */
    private void updateEntityProperties(AtlasUser atlasUser, @Nonnull ApplicationUser applicationUser,
                                        AtlasUserResultBuilder atlasUserResultBuilder,
                                        @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {

        final Optional<ApplicationUser> execUserOpt = jiraUtil.findSystemAdmin();
        // Without an executing administrator, an OPERATION_FAILED error is recorded on the result
        // and no entity property is changed.
        if (!execUserOpt.isPresent()) {
            logger.error("Could not find any user with System Administrator privileges, cannot update entity property");
            atlasUserResultBuilder
                    .errorString(
                            "Could not find any user with System Administrator privileges, cannot update entity property")
                    .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
            return;
        }

        final ApplicationUser execUser = execUserOpt.get();

        atlasUser.getAttributeKeys()
                .stream()
                .filter(key -> key.startsWith("JIRA." + PREFIX_ENTITY_PROPERTIES))
                .forEach(key -> {
                    // An attribute key that is present with no value means the property is to be
                    // removed.
                    final String value = atlasUser.get(key).orElse(null);
                    // For example, JIRA.EPROP.prefs gives the property key prefs.
                    final String propertyKey = key.substring(("JIRA." + PREFIX_ENTITY_PROPERTIES).length());

                    if (value != null) {

                        String currentValue = null;
                        // The stored value is read first, so an unchanged property is neither
                        // validated, written nor reported as UPDATED.
                        final EntityPropertyService.PropertyResult propertyResult = userPropertyService.
                                getProperty(execUser, applicationUser.getKey(), propertyKey);
                        final Option<EntityProperty> entityPropertyOpt = propertyResult.getEntityProperty();
                        if (entityPropertyOpt.isDefined()) {
                            currentValue = entityPropertyOpt.get().getValue();
                        }
                        if (!Objects.equals(value, currentValue)) {
                            // The value is passed to Jira as given, which is why the validator
                            // checks JIRA.EPROP. values as JSON beforehand.
                            final EntityPropertyService.PropertyInput propertyInput = new EntityPropertyService.PropertyInput(value, propertyKey);
                            final EntityPropertyService.SetPropertyValidationResult validationResult =
                                    userPropertyService.validateSetProperty(execUser, applicationUser.getKey(), propertyInput);
                            // Validation also runs in dry-run mode, so a simulated result reports
                            // the same validation errors a real run would.
                            if (validationResult.isValid()) {
                                if (simulatedResultingUserBuilder == null) {
                                    userPropertyService.setProperty(execUser, validationResult);
                                } else {
                                    simulatedResultingUserBuilder.with(key, value);
                                }
                                atlasUserResultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                            } else {
                                // A failure on one key records an error but does not stop the loop
                                // over the remaining keys.
                                atlasUserResultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
                                atlasUserResultBuilder
                                        .errorString(key + ": " + String.join(",", validationResult.getErrorCollection().getErrorMessages()));
                            }
                        }
                    } else {
                        // The key list is fetched again for each removal, so removing a property
                        // that does not exist changes nothing and reports nothing.
                        final EntityPropertyService.PropertyKeys<?> keys = userPropertyService
                                .getPropertiesKeys(execUser, applicationUser.getKey());
                        if (keys.getKeys().contains(propertyKey)) {
                            final EntityPropertyService.DeletePropertyValidationResult validationResult =
                                    userPropertyService.validateDeleteProperty(execUser, applicationUser.getKey(), propertyKey);
                            if (validationResult.isValid()) {
                                if (simulatedResultingUserBuilder == null) {
                                    userPropertyService.deleteProperty(execUser, validationResult);
                                } else {
                                    simulatedResultingUserBuilder.without(key);
                                }
                                atlasUserResultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                            } else {
                                atlasUserResultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
                                atlasUserResultBuilder
                                        .errorString(key + ": " + String.join(",", validationResult.getErrorCollection().getErrorMessages()));
                            }
                        }
                    }
                });

    }

    @Override
    public AtlasUserResultBuilder updateApplicationAttributes(User crowdUser, AtlasUser atlasUser,
                                                              AtlasUserResultBuilder resultBuilder,
                                                              @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {

        // The Jira user is found the same way as when reading. If there is none, the result
        // builder is returned untouched.
        final ApplicationUser applicationUser = jiraUserManager.findUserInDirectory(crowdUser.getName(), crowdUser.getDirectoryId());
        if (applicationUser != null) {
            updatePropertySet(atlasUser, applicationUser, resultBuilder, simulatedResultingUserBuilder);
            // Each step is followed by a FAILED check, so a failure stops all later steps, and the
            // profile and picture delegates run only if every earlier step passed.
            if (resultBuilder.getOperation() == AtlasUserResult.Operation.FAILED) {
                return resultBuilder;
            }

            updateEntityProperties(atlasUser, applicationUser, resultBuilder, simulatedResultingUserBuilder);
            if (resultBuilder.getOperation() == AtlasUserResult.Operation.FAILED) {
                return resultBuilder;
            }

            updateSdOrganizations(atlasUser, applicationUser, resultBuilder, simulatedResultingUserBuilder);
            if (resultBuilder.getOperation() == AtlasUserResult.Operation.FAILED) {
                return resultBuilder;
            }

            // The profile and picture updates run one after the other with no check between them.
            communardoUserProfileAdapter.updateProfileAttributes(applicationUser.getKey(), atlasUser, resultBuilder,
                    simulatedResultingUserBuilder);
            jiraProfilePictureAdapter.updateProfilePicture(atlasUser, applicationUser.getKey(), resultBuilder, simulatedResultingUserBuilder);
        }
        return resultBuilder;
    }

    /**
     * Passes every JIRA.-prefixed attribute to updateProperty, which skips keys of other sources
     * such as JIRA.EPROP. An IllegalArgumentException, IllegalStateException or PropertyException
     * thrown while getting or writing the PropertySet ends the loop and is recorded on the result
     * with its exception details instead of being thrown on.
     */
    private void updatePropertySet(@Nonnull AtlasUser atlasUser, @Nonnull ApplicationUser applicationUser,
                                   AtlasUserResultBuilder resultBuilder,
                                   @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
        try {
            PropertySet propertySet = userPropertyManager.getPropertySet(applicationUser);

            atlasUser.getAttributeKeys()
                    .stream()
                    .filter(key -> key.startsWith("JIRA."))
                    .forEach(key -> updateProperty(propertySet, key, atlasUser, resultBuilder, simulatedResultingUserBuilder));

        } catch (IllegalArgumentException | IllegalStateException | PropertyException e) {
            resultBuilder.errorString("Reading PropertySet failed: " + e.getMessage())
                    .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
                    .exceptionInfo(ExceptionInfo.from(e));
        }
    }

    private void updateProperty(PropertySet propertySet, String key, AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder,
                                @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
        // For example, JIRA.PROP.dept maps to jira.meta.dept and JIRA.HIDDEN.flag maps to
        // atlasuser.flag, while any other JIRA. key is only logged.
        if (key.startsWith("JIRA." + PREFIX_PROPERTIES)
                || key.startsWith("JIRA." + PREFIX_HIDDEN_PROPERTY)) {

            final String propertyKey;
            if (key.startsWith("JIRA." + PREFIX_PROPERTIES)) {
                propertyKey = JIRA_PREFIX_PROPERTIES + key.substring(
                        ("JIRA." + PREFIX_PROPERTIES).length());
            } else {
                propertyKey = JIRA_PREFIX_HIDDEN_PROPERTY + key.substring(
                        ("JIRA." + PREFIX_HIDDEN_PROPERTY).length());
            }
            // The stored value is read before the comparison, so a write happens only when the
            // value actually differs.
            final String propertyValue = propertySet.getString(propertyKey);
            Optional<String> valueOpt = atlasUser.get(key);
            if (valueOpt.isPresent()) {
                final String value = valueOpt.get();
                if (!Objects.equals(value, propertyValue)) {
                    if (simulatedResultingUserBuilder == null) {
                        logger.debug("{}/{} Updating: {} with {}", key, propertyKey, propertyValue, value);
                        // The write goes straight to the user's PropertySet, with no separate
                        // validation step.
                        propertySet.setString(propertyKey, value);
                    } else {
                        // The simulated builder receives the attribute key, such as
                        // "JIRA.PROP.x", not the Jira property key.
                        simulatedResultingUserBuilder.with(key, value);
                    }
                    // An ADDED operation set earlier is kept; otherwise a change marks the result
                    // as UPDATED.
                    if (!resultBuilder.getOperation().equals(AtlasUserResult.Operation.ADDED)) {
                        resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                    }
                } else {
                    logger.debug("{}/{} No change necessary: {} {}", key, propertyKey, value, propertyValue);
                }
            } else {
                // An absent attribute value removes the property, and this path leaves the result
                // operation unchanged.
                logger.debug("Removing property {}/{}", key, propertyKey);
                if (simulatedResultingUserBuilder == null) {
                    propertySet.remove(propertyKey);
                } else {
                    simulatedResultingUserBuilder.without(key);
                }
            }
        } else {
            logger.debug("Skipping attribute {}", key);
        }
    }

    /**
     * Assigns the user to the organizations named in the multi-valued attribute
     * JIRA.ATTR_ORGANIZATIONS, through the service desk API from the compat factory. An empty set
     * returns at once. A missing API or execution user only adds a message to the result, so the
     * update does not fail. JIRA.ATTR_ORGANIZATIONS_CREATE lets missing organizations be created.
     */
    private void updateSdOrganizations(@Nonnull AtlasUser atlasUser, @Nonnull ApplicationUser applicationUser,
                                       @Nonnull AtlasUserResultBuilder resultBuilder,
                                       @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
        Set<String> organizations = atlasUser.getAttributeValues("JIRA.ATTR_ORGANIZATIONS");
        if (organizations.isEmpty()) {
            return;
        }

        final Optional<JiraServiceDeskApi> jiraServiceDeskApi = atlasCompatApiFactory.getJiraServiceDeskApi();
        if (!jiraServiceDeskApi.isPresent()) {
            resultBuilder.addMessage("Assigning organization failed because serviceDeskManagerService is null.");
            return;
        }
        final String noAdminUserMessage = "No admin user found with permission for organization assignment.";

        // The true argument is passed to jiraUtil when looking up the executing user, whose key
        // then goes with every organization call.
        ApplicationUser adminUser = jiraUtil.findExecutionUser(true);
        if (adminUser == null) {
            resultBuilder.addMessage(noAdminUserMessage);
            return;
        }

        // Boolean.parseBoolean treats anything other than a case-insensitive true, including a
        // missing attribute, as false.
        boolean createOrganizations =
                Boolean.parseBoolean(
                        atlasUser.get("JIRA.ATTR_ORGANIZATIONS_CREATE").orElse(String.valueOf(false)));

        // Simulate organizations for dry run result
        if (simulatedResultingUserBuilder != null) {
            // In a dry run an organization counts as assigned if it exists or may be created. For
            // example, with A and B requested, only A present and creation off, the simulated
            // attribute becomes [A].
            final List<String> orgListForResult = new ArrayList<>();
            for (String organization : organizations) {
                try {
                    if (createOrganizations || jiraServiceDeskApi
                            .get()
                            .isOrganizationPresent(organization, adminUser.getKey())) {
                        orgListForResult.add(organization);
                    }
                } catch (AtlasCompatApiException e) {
                    // A failure for one organization is logged, the result gets a message, and the
                    // loop goes on with the next one.
                    logger.info(
                            "Organization '{}' was not assigned to user '{}'",
                            organization,
                            applicationUser.getName(),
                            e);
                    resultBuilder.addMessage(noAdminUserMessage);
                }
            }
            // If no organization would be assigned, the attribute is removed from the simulated
            // user rather than set to an empty list.
            if (orgListForResult.isEmpty()) {
                simulatedResultingUserBuilder.without("JIRA.ATTR_ORGANIZATIONS");
            } else {
                simulatedResultingUserBuilder.with("JIRA.ATTR_ORGANIZATIONS", orgListForResult);
            }
        }
        // Assign organizations
        else {
            for (String organization : organizations) {
                try {
                    // Each organization is assigned in its own call, so one failing assignment
                    // does not stop the rest. The result operation is not changed here.
                    jiraServiceDeskApi
                            .get()
                            .assignUserToOrganization(
                                    applicationUser.getKey(),
                                    adminUser.getKey(),
                                    organization,
                                    createOrganizations);
                } catch (AtlasCompatApiException e) {
                    logger.info(
                            "Organization '{}' was not assigned to user '{}'",
                            organization,
                            applicationUser.getName(),
                            e);
                    resultBuilder.addMessage(noAdminUserMessage);
                }
            }
        }
    }
}
