/*
 * Serves REST endpoints under /reconfigure for a configuration service keyed by uiPath: frontend
 * definition fragments and DTOs, loading, validating and updating configurations, a heartbeat,
 * support information and an analytics payload. Every endpoint asks the service which privilege
 * its access mode and uiPath need, checks it through PrivilegeChecker, which returns the user
 * profile, and then enforces web sudo if the service requires it. Request bodies are plain JSON
 * or, with useBase64, may be a JSON envelope holding Base64 text, and they are parsed into the
 * class the service names for the uiPath. Failures mostly become ExceptionEntity JSON with status
 * 400, 404, 409 or 500, and most successful responses carry Utils.CC_NO_CACHE.
 */
package de.priritor.reconfigure;

import static de.priritor.reconfigure.Utils.toJson;
import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.CONFLICT;
import static jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.license.PluginProperties;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.analytics.ConfigAnalyticsPayload;
import de.priritor.reconfigure.api.AnalyticsProvider;
import de.priritor.reconfigure.api.ApplicationInformationProvider;
import de.priritor.reconfigure.api.Configuration;
import de.priritor.reconfigure.api.ConfigurationFailedException;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.api.FrontendDTO;
import de.priritor.reconfigure.api.PluginInformationProvider;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;
import de.priritor.reconfigure.api.SystemInformationProvider;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/reconfigure")
@Named("configurationRestResource")
public class ConfigurationRestResource<C extends Configuration> {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationRestResource.class);

    /**
     * The service is the single source of per-uiPath data, of the privilege each access mode
     * needs, of whether web sudo is required, and of the configuration class used for parsing.
     */
    private final ConfigurationService<C> configurationService;

    private final AnalyticsProvider analyticsProvider;

    private final PrivilegeChecker privilegeChecker;

    private final ObjectMapper objectMapper;

    private final ApplicationInformationProvider applicationInformationProvider;

    private final PluginInformationProvider pluginInformationProvider;
    private final SystemInformationProvider systemInformationProvider;
    private final SystemInformationApplicationProvider systemInformationApplicationProvider;

    @Inject
    public ConfigurationRestResource(ConfigurationService<C> configurationService,
            AnalyticsProvider analyticsProvider,
            PrivilegeChecker privilegeChecker,
            ApplicationInformationProvider applicationInformationProvider,
            PluginInformationProvider pluginInformationProvider,
            SystemInformationProvider systemInformationProvider,
            SystemInformationApplicationProvider systemInformationApplicationProvider) {
        this.configurationService = configurationService;
        this.analyticsProvider = analyticsProvider;
        this.privilegeChecker = privilegeChecker;
        // One mapper shared by all requests; the endpoints below register mixins only on
        // per-request copies of it, so this mapper itself is not changed.
        this.objectMapper = Utils.getObjectMapper();
        this.applicationInformationProvider = applicationInformationProvider;
        this.pluginInformationProvider = pluginInformationProvider;
        this.systemInformationProvider = systemInformationProvider;
        this.systemInformationApplicationProvider = systemInformationApplicationProvider;
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/frontenddefinitionfragment/{uiPath}/{identifier}")
    @ReadOnlyAccessAllowed
    public Response loadFrontendDefinitionFragment(
            @Context HttpServletRequest request,
            @PathParam("uiPath") String uiPath,
            @PathParam("identifier") String identifier
    ) throws InsufficientUserPrivilegeException, WebSudoRequiredException {

        // The lookup runs before the privilege checks; its result is only used after both checks
        // pass, so a rejected request never returns the fragment.
        Optional<String> fragmentOpt = configurationService.getFrontendDefinitionFragment(uiPath, identifier);

        // The privilege checks and web sudo checks are not caught in any endpoint, so exceptions
        // they raise leave the method and are turned into HTTP responses outside this class.
        UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(),
                        PrivilegeChecker.AccessMode.READ, uiPath));
        // The user profile returned by the privilege check feeds the service's decision on whether
        // web sudo is needed, so the two calls must stay in this order.
        privilegeChecker.requireWebSudo(
                configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath),
                request, null);

        if (fragmentOpt.isPresent()) {
            logger.debug("Loading frontendDTO fragment successful");
            return Response.ok().cacheControl(Utils.CC_NO_CACHE).entity(fragmentOpt.get()).build();
        } else {
            if (logger.isWarnEnabled()) {
                // The character class also contains '|', so newline, carriage return, tab and the
                // pipe sign all become '_'; for example "a|b\n" is logged as "a_b_", which keeps
                // the log entry on one line.
                logger.warn("Loading frontendDTO fragment failed. Fragment {} not found", identifier.replaceAll("[\n|\r|\t]", "_"));
            }
            // An unknown fragment gives 404 with no body.
            return Response.status(NOT_FOUND).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/frontenddto/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response loadFrontendDto(
            @Context HttpServletRequest request,
            @PathParam("uiPath") String uiPath
    ) throws InsufficientUserPrivilegeException, WebSudoRequiredException {

        UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(),
                        PrivilegeChecker.AccessMode.READ, uiPath));
        privilegeChecker.requireWebSudo(
                configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath),
                request, null);

        try {
            // The mixin is keyed to the runtime class of the DTO's config, so only that class's
            // null properties are forced into the output; the DTO itself and other nested types
            // keep the shared mapper's inclusion rules.
            FrontendDTO<?> frontendDTO = configurationService.getFrontendDTO(request, userProfile, uiPath);
            // ensure that NULL values are included in the serialization
            ObjectMapper includeNullMapper = objectMapper.copy()
                    .addMixIn(frontendDTO.getConfig().getClass(), IncludeNullMixin.class);

            Response response = Response.ok()
                    .entity(includeNullMapper.writeValueAsString(frontendDTO))
                    .cacheControl(Utils.CC_NO_CACHE)
                    .build();
            logger.debug("Loading frontendDTO successful");
            return response;

        } catch (ConfigurationFailedException | IOException e) {
            logger.warn("Loading frontendDTO failed", e);
            // Checked configuration and serialization failures give 500 with the exception as
            // JSON; other runtime exceptions are not caught here.
            return Response.status(INTERNAL_SERVER_ERROR)
                    .entity(new ExceptionEntity(e).asJson())
                    .build();
        }
    }


    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    @Path("/validate/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response validate(
            @Context HttpServletRequest request,
            @PathParam("uiPath") String uiPath,
            @QueryParam("useBase64") boolean useBase64,
            String jsonString
    ) throws InsufficientUserPrivilegeException, WebSudoRequiredException {

        // Validation uses its own VALIDATE access mode, so the service can ask for a different
        // privilege than for reading or writing.
        UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(),
                        PrivilegeChecker.AccessMode.VALIDATE, uiPath));
        privilegeChecker.requireWebSudo(
                configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.VALIDATE, request, userProfile,
                        uiPath),
                request, null);
        C config;
        try {
            String decoded = jsonString;
            // With useBase64 the body is unwrapped first; a body without the envelope key passes
            // through unchanged.
            if (useBase64) {
                decoded = parseBase64(jsonString);
            }
            config = parse(decoded, uiPath);
            logger.debug("Parsing configuration successful");
        } catch (Exception e) {
            // Any failure in decoding or parsing, including malformed Base64 text that makes the
            // decoder throw, is treated as a client error and returns 400.
            logger.warn("Parsing configuration failed", e);
            return Response.status(BAD_REQUEST).entity(new ExceptionEntity(e).asJson()).build();
        }
        try {
            // The validation result is returned with 200 even when it reports errors; only an
            // exception during validation or serialization gives 500.
            Response response = Response.ok()
                    .entity(objectMapper.writeValueAsString(configurationService.validate(config, uiPath)))
                    .cacheControl(Utils.CC_NO_CACHE)
                    .build();
            logger.debug("Validating configuration successful");
            return response;
        } catch (Exception e) {
            logger.warn("Validating configuration failed", e);
            return Response.status(INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    @Path("/validate/{uiPath}/{frontendStatePath}")
    @ReadOnlyAccessAllowed
    public Response validate(
            @Context HttpServletRequest request,
            @PathParam("uiPath") String uiPath,
            @PathParam("frontendStatePath") String frontendStatePath,
            @QueryParam("useBase64") boolean useBase64,
            String jsonString
    ) throws InsufficientUserPrivilegeException, WebSudoRequiredException {

        UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(),
                        PrivilegeChecker.AccessMode.VALIDATE, uiPath));
        privilegeChecker.requireWebSudo(
                configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.VALIDATE, request, userProfile,
                        uiPath), request, null);

        try {
            String decoded = jsonString;
            if (useBase64) {
                decoded = parseBase64(jsonString);
            }
            // The decoded string goes to the service without being parsed here, because this
            // overload validates one frontend state fragment chosen by frontendStatePath, not a
            // whole configuration.
            ValidationResult validationResult =
                    configurationService.validateFrontendStateFragment(decoded, uiPath, frontendStatePath);
            // A null result means the service could not validate that fragment path; it returns
            // 404 with a plain text body and no cache header.
            if (validationResult != null) {
                logger.debug("Validation Successful");
                return Response.ok().entity(objectMapper.writeValueAsString(validationResult)).cacheControl(
                        Utils.CC_NO_CACHE).build();
            } else {
                logger.warn("Validation returned null");
                return Response.status(NOT_FOUND).entity("Validation returned null").build();
            }
        } catch (Exception e) {
            logger.warn("Validating configuration failed", e);
            return Response.status(INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/config/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response loadConfiguration(
            @Context HttpServletRequest request,
            @PathParam("uiPath") String uiPath
    ) throws InsufficientUserPrivilegeException, WebSudoRequiredException {

        UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(),
                        PrivilegeChecker.AccessMode.READ, uiPath));
        privilegeChecker.requireWebSudo(
                configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath),
                request, null);

        try {
            // The configuration comes from the service for this user and uiPath, and the same
            // copied-mapper mixin as in loadFrontendDto makes its null properties appear.
            C configuration = configurationService.getConfiguration(request, userProfile, uiPath);
            // ensure that NULL values are included in the serialization
            ObjectMapper includeNullMapper = objectMapper.copy()
                    .addMixIn(configuration.getClass(), IncludeNullMixin.class);
            Response response = Response.ok()
                    .entity(includeNullMapper.writeValueAsString(configuration))
                    .cacheControl(Utils.CC_NO_CACHE)
                    .build();
            logger.debug("Loading configuration successful");
            return response;
        } catch (ConfigurationFailedException | IOException e) {
            logger.warn("Loading configuration failed", e);
            return Response.status(INTERNAL_SERVER_ERROR).
                    entity(new ExceptionEntity(e).asJson())
                    .build();
        }
    }

    @Consumes(MediaType.APPLICATION_JSON)
    @PUT
    @Path("/config/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response update(
            @Context HttpServletRequest request,
            @PathParam("uiPath") String uiPath,
            @QueryParam("useBase64") boolean useBase64,
            String jsonString
    ) throws InsufficientUserPrivilegeException, WebSudoRequiredException {

        // WRITE is the default access mode; when the application reports read-only mode, the
        // service is asked for the privilege and the web sudo rule of WRITE_IN_READ_ONLY_MODE
        // instead.
        PrivilegeChecker.AccessMode accessMode = PrivilegeChecker.AccessMode.WRITE;

        if (applicationInformationProvider.getMutableApplicationInformation().isReadOnlyMode()) {
            accessMode = PrivilegeChecker.AccessMode.WRITE_IN_READ_ONLY_MODE;
        }

        UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(),
                        accessMode, uiPath));
        privilegeChecker.requireWebSudo(
                configurationService.isWebSudoRequired(accessMode, request, userProfile, uiPath),
                request, null);
        C sentConfig;
        try {
            String decoded = jsonString;
            if (useBase64) {
                decoded = parseBase64(jsonString);
            }
            // Only IOException from parsing is mapped to 400 in this endpoint; other exceptions
            // are not caught at this step.
            sentConfig = parse(decoded, uiPath);
            logger.debug("Parsing configuration successful");
        } catch (IOException e) {
            logger.warn("Parsing configuration failed", e);
            return Response.status(BAD_REQUEST).entity(new ExceptionEntity(e).asJson()).build();
        }
        ValidationResult validationResult = configurationService.validate(sentConfig, uiPath);
        // An invalid configuration is rejected with 409 and the serialized validation result
        // before update is called, so the service only receives configurations that passed
        // validation.
        if (!validationResult.isValid()) {
            try {
                logger.debug("Response is valid");
                return Response.status(CONFLICT).entity(objectMapper.writeValueAsString(validationResult)).build();
            } catch (IOException e) {
                logger.warn("Sending validation error failed", e);
                return Response.status(INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
            }
        }

        C config;
        try {
            // The service gets the earlier validation result and the user profile and returns the
            // configuration it kept, which may be a different object from the one sent.
            config = configurationService.update(sentConfig, validationResult, uiPath, userProfile);
            logger.debug("Updating successful");
        } catch (Exception e) {
            logger.warn("Updating configuration failed", e);
            return Response.status(INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
        }

        // The check compares references: if update returned a new object, that object is validated
        // again so the response's result describes what was kept; if it returned the same
        // instance, the earlier result is reused.
        if (config != sentConfig) {
            validationResult = configurationService.validate(config, uiPath);
        }

        // The response body is a JSON object with exactly two keys, "validationResult" and
        // "config".
        HashMap<String, Object> resultMap = new HashMap<>();
        resultMap.put("validationResult", validationResult);
        resultMap.put("config", config);

        try {
            Response response = Response.ok().entity(objectMapper.writeValueAsString(resultMap)).cacheControl(
                    Utils.CC_NO_CACHE).build();
            logger.debug("Sending result successful");
            return response;
        } catch (Exception e) {
            logger.warn("Sending result failed", e);
            return Response.status(INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/heartbeat/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response getHeartbeat(
            @Context HttpServletRequest request,
            @PathParam("uiPath") String uiPath
    ) throws InsufficientUserPrivilegeException, WebSudoRequiredException {

        UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(),
                        PrivilegeChecker.AccessMode.READ, uiPath));
        privilegeChecker.requireWebSudo(
                configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath),
                request, null);

        Map<String, Object> retVal = new HashMap<>();
        // The build timestamp is read from plugin properties and is placed in the map even when it
        // is null.
        retVal.put("appBuildTimestamp", PluginProperties.get("buildTimestamp"));

        retVal.put("mutableApplicationInformation",
                applicationInformationProvider.getMutableApplicationInformation());

        // The definition hash is added only when the frontendDefinitionPath property is set and
        // the service returns a definition for this uiPath; otherwise the key is missing.
        if (PluginProperties.get("frontendDefinitionPath") != null) {
            Optional<String> frontendDefinition = configurationService.getFrontendDefinition(uiPath);
            if (frontendDefinition.isPresent()) {
                // Optional.hashCode returns the hash of the contained string, so this is the
                // definition text's String hash written in decimal; for the text "ab" it is
                // 97*31+98 = 3105, and a change in the text normally changes the value.
                retVal.put("frontendDefinitionHashcode", Integer.toString(frontendDefinition.hashCode()));
            }
        }

        return Response.ok(toJson(retVal)).cacheControl(Utils.CC_NO_CACHE).build();
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("supportinformation/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response getSupportInformation(
            @Context HttpServletRequest request,
            @QueryParam("idList") List<String> idList,
            @PathParam("uiPath") String uiPath
    ) throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        logger.debug("Request to access support information received. Checking privilege.");

        // Support information needs READ_PRIVILEGED, which is separate from the plain READ mode
        // used by the loading endpoints.
        UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(),
                        PrivilegeChecker.AccessMode.READ_PRIVILEGED, uiPath));
        privilegeChecker.requireWebSudo(
                configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ_PRIVILEGED, request,
                        userProfile,
                        uiPath),
                request, null);

        logger.debug("Privilege check successful. Fetching support information.");

        try {
            Map<String, Object> info = new HashMap<>();
            // The application information is requested for the servlet path of this request, with
            // true as the second argument.
            info.put("appInfo",
                    applicationInformationProvider.getApplicationInformation(request.getServletPath(), true));
            info.put("pluginInfo", pluginInformationProvider.getPluginInformation(request));
            info.put("systemInfo", systemInformationProvider.getSystemInformation());
            info.put("systemInfoApplication",
                    systemInformationApplicationProvider.getSystemInformationApplication());

            // The service receives the collected information map and idList, which JAX-RS supplies
            // as an empty list when the parameter is missing, and it decides what to return; a
            // null result means 404.
            Map<String, Object> supportInfo = configurationService.getSupportInformation(request,
                    userProfile,
                    uiPath,
                    info,
                    idList);
            if (supportInfo == null) {
                return Response.status(Response.Status.NOT_FOUND).cacheControl(Utils.CC_NO_CACHE).build();
            }
            logger.debug("Creating support information successful");
            return Utils.toOkResponse(supportInfo);
        } catch (Exception e) {
            logger.warn("Creating support information failed", e);
            return Response.status(INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("improvementData/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response getAnalyticsPayload(
            @Context HttpServletRequest request,
            @QueryParam("previewConsentLevel") Integer previewConsentLevel,
            @PathParam("uiPath") String uiPath
    ) throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        logger.debug("Request to access analytics information received. Checking privilege.");

        // Analytics data needs its own READ_ANALYTICS mode.
        UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(),
                        PrivilegeChecker.AccessMode.READ_ANALYTICS, uiPath));
        privilegeChecker.requireWebSudo(
                configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ_ANALYTICS, request,
                        userProfile,
                        uiPath),
                request, null);

        logger.debug("Privilege check successful. Fetching data for analytics.");

        try {
            // previewConsentLevel is null when the query parameter is absent, and it is passed to
            // the provider unchanged.
            Optional<ConfigAnalyticsPayload> analyticsPayload =
                    analyticsProvider.getAnalyticsPayload(previewConsentLevel);
            // An empty payload still gives 200: a preview request gets the text "No analytics
            // sent", and a normal request passes null to Utils.toOkResponse.
            if (!analyticsPayload.isPresent()) {
                logger.debug("Analytics consent not given. Returning empty data.");

                if (previewConsentLevel != null) {
                    return Utils.toOkResponse("No analytics sent");
                } else {
                    return Utils.toOkResponse(null);
                }
            }

            logger.debug("Returning analytics bundle");
            return Utils.toOkResponse(analyticsPayload.get());
        } catch (Exception e) {
            logger.warn("Creating analytics payload for frontend failed", e);
            return Response.status(INTERNAL_SERVER_ERROR).entity(new ExceptionEntity(e).asJson()).build();
        }
    }

    /**
     * The target class comes from the service for each uiPath, so one endpoint can parse different
     * configuration types; malformed JSON or JSON that does not fit the class throws IOException.
     */
    private C parse(String jsonString, String uiPath) throws IOException {
        Class<? extends C> configurationClass = configurationService.getConfigurationClass(uiPath);
        return objectMapper.readValue(jsonString, configurationClass);
    }

    /**
     * The body is read as a JSON tree. If it has an "encoded_config" field, that field's text is
     * Base64-decoded, and the bytes become a String in the platform default charset; for example
     * {"encoded_config":"e30="} yields "{}". Any other JSON is returned unchanged, and input that
     * is not JSON throws IOException.
     */
    private String parseBase64(String encoded) throws IOException {
        final String ENCODED_CONFIG = "encoded_config";
        JsonNode node = new ObjectMapper().readValue(encoded, JsonNode.class);
        if ((node.has(ENCODED_CONFIG))) {
            return new String(Base64.getDecoder().decode(node.get(ENCODED_CONFIG).asText()));
        } else {
            return encoded;
        }
    }

    /**
     * The mixin is attached only to per-request mapper copies; its class-level ALWAYS setting
     * makes the target class's null properties serialize whatever default inclusion the mapper
     * has.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private interface IncludeNullMixin {
    }

}
