package de.priritor.reconfigure.api;

import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.license.PluginProperties;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.frontenddefinition.FrontendDefinitionLoader;
import de.priritor.reconfigure.frontenddefinition.StringLoader;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Loads, validates and saves one kind of configuration for the configuration REST resources.
 * A uiPath names the configuration page a request comes from.
 *
 * @param <C> the configuration type
 */
public interface ConfigurationService<C extends Configuration> {

    /**
     * Classpath folder of the frontend definition files. The root file of a plugin family is
     * {@code /frontenddefinition/<pluginFamily>.json}; includes inside the files are relative to this folder.
     */
    String FRONTEND_DEFINITION_CLASSPATH_BASE = "/frontenddefinition/";

    /**
     * A fragment identifier is a plain file name: letters, digits, '_' and '-', with dot-separated
     * parts, so no path outside the frontend definition folder can be named.
     */
    Pattern FRONTEND_DEFINITION_IDENTIFIER = Pattern.compile("[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*");

    /**
     * @return the privilege a user needs for the access mode on the UI path
     */
    Predicate<UserProfile> getRequiredPrivilege(PrivilegeChecker.PrivilegeFactory privilegeFactory,
                                                PrivilegeChecker.AccessMode accessMode, String uiPath);

    FrontendDTO<C> getFrontendDTO(HttpServletRequest request, UserProfile userProfile, String uiPath)
            throws ConfigurationLoadFailedException;

    ValidationResult validate(C configuration, String uiPath);

    /**
     * Saves the configuration, which has passed validation.
     *
     * @return the configuration as saved
     */
    C update(C configuration, ValidationResult validationResult, String uiPath, UserProfile userProfile)
            throws ConfigurationSaveFailedException;

    C getConfiguration(HttpServletRequest request, UserProfile userProfile, String uiPath)
            throws ConfigurationLoadFailedException;

    /**
     * @param supportInformation the information collected so far, may be null
     * @param idList             ids narrowing the result, may be null
     * @return the support information, or null if there is none for the UI path
     */
    Map<String, Object> getSupportInformation(HttpServletRequest request, UserProfile userProfile, String uiPath,
                                              Map<String, Object> supportInformation, List<String> idList)
            throws ConfigurationLoadFailedException;

    /**
     * @return the name of the plugin family; it names the root frontend definition file
     */
    String getPluginFamily();

    /**
     * Web sudo is required for the modes that change the configuration.
     */
    default boolean isWebSudoRequired(PrivilegeChecker.AccessMode accessMode, HttpServletRequest request,
                                      UserProfile userProfile, String uiPath) {
        // Only the modes that change the configuration need web sudo. READ, VALIDATE and the other
        // read modes do not.
        return accessMode == PrivilegeChecker.AccessMode.WRITE
                || accessMode == PrivilegeChecker.AccessMode.WRITE_IN_READ_ONLY_MODE;
    }

    /**
     * @return the complete frontend definition, read from
     * {@code /frontenddefinition/<pluginFamily>.json} with its includes expanded, or empty if the
     * root file does not exist
     */
    default Optional<String> getFrontendDefinition(String uiPath) {
        // uiPath is ignored, so every page of a plugin family gets the same definition. Family
        // "abc" reads /frontenddefinition/abc.json.
        return loadFrontendDefinitionFile(getPluginFamily() + ".json");
    }

    /**
     * @param identifier the file name of the fragment in the frontend definition folder
     * @return the fragment with its includes expanded, or empty if the identifier is not a plain
     * file name or the file does not exist
     */
    default Optional<String> getFrontendDefinitionFragment(String uiPath, String identifier) {
        // The pattern allows no '/' and no empty part, so "../x" and "a/b" are refused while
        // "a.json" passes. The check happens before anything is loaded.
        if (identifier == null || !FRONTEND_DEFINITION_IDENTIFIER.matcher(identifier).matches()) {
            return Optional.empty();
        }
        return loadFrontendDefinitionFile(identifier);
    }

    /**
     * @return the configuration class, the type argument this service's class gives for {@code C}
     */
    @SuppressWarnings("unchecked")
    default Class<? extends C> getConfigurationClass(String uiPath) {
        // Walks up the superclasses, because a subclass of the implementing class declares no
        // generic interfaces of its own.
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            // Only interfaces named directly are seen. A class implementing a subinterface of
            // ConfigurationService is not matched.
            for (Type iface : type.getGenericInterfaces()) {
                if (iface instanceof ParameterizedType parameterized
                        && parameterized.getRawType() == ConfigurationService.class
                        && parameterized.getActualTypeArguments()[0] instanceof Class<?> configurationClass) {
                    return (Class<? extends C>) configurationClass;
                }
            }
        }
        // Thrown on each call, not at construction. Services whose class names no type argument
        // must override this method.
        throw new IllegalStateException(getClass().getName()
                + " does not name its configuration class; it must override getConfigurationClass");
    }

    /**
     * Validates one part of the frontend state. Not supported by default.
     *
     * @return the validation result, or null if the service does not validate frontend state
     */
    default ValidationResult validateFrontendStateFragment(String json, String uiPath, String frontendStatePath) {
        // Null, not an empty result, tells the caller that no validation took place.
        return null;
    }

    private Optional<String> loadFrontendDefinitionFile(String fileName) {
        StringLoader stringLoader = StringLoader.create(FRONTEND_DEFINITION_CLASSPATH_BASE,
                PluginProperties.get("frontendDefinitionPath"));
        // The loader cannot expand a missing root file, so its existence is checked first.
        if (stringLoader.load(fileName) == null) {
            // A missing file gives empty, not an exception. A refused fragment identifier gives
            // the same.
            return Optional.empty();
        }
        return Optional.of(FrontendDefinitionLoader.loadFrontendDefinition(fileName, stringLoader, null));
    }
}
