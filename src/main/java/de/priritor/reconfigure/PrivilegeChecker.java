package de.priritor.reconfigure;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the privileges of the user logged in on a request and whether the request runs in an
 * elevated (web sudo) session. The exceptions it throws are turned into 401/403 responses by the
 * exception mappers of this package.
 */
@Named
public class PrivilegeChecker {

    private static final Logger logger = LoggerFactory.getLogger(PrivilegeChecker.class);

    /**
     * What a request wants to do with a configuration; a configuration service decides which
     * privilege each mode needs.
     */
    public enum AccessMode {
        READ,
        VALIDATE,
        WRITE,
        /**
         * The default web sudo rule treats this like WRITE. It is kept separate so
         * getRequiredPrivilege can ask for a different privilege.
         */
        WRITE_IN_READ_ONLY_MODE,
        READ_PRIVILEGED,
        READ_ANALYTICS
    }

    /**
     * A privilege: true if the user has it.
     */
    public interface Privilege extends Predicate<UserProfile> {
    }

    /**
     * Creates the privileges the configuration services can require.
     */
    public interface PrivilegeFactory {
        /**
         * @return the privilege of a system administrator
         */
        Privilege isSysadmin();
    }

    private final UserManager userManager;
    private final WebSudoManager webSudoManager;
    private final PrivilegeFactory privilegeFactory;

    @Inject
    public PrivilegeChecker(@ComponentImport UserManager userManager, @ComponentImport WebSudoManager webSudoManager) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        // The privilege handles a null user itself and yields false, so it can be tested without
        // anyone logged in.
        this.privilegeFactory = () -> user -> user != null && userManager.isSystemAdmin(user.getUserKey());
    }

    /**
     * Returns the same factory each time. Its privileges call the user manager when tested, not
     * when created.
     */
    public PrivilegeFactory getPrivilegeFactory() {
        return privilegeFactory;
    }

    /**
     * @param request   the request whose logged-in user is checked
     * @param privilege the privilege the user must have
     * @return the logged-in user, who has the privilege
     * @throws InsufficientUserPrivilegeException if nobody is logged in or the user lacks the privilege
     */
    public UserProfile checkPrivileges(HttpServletRequest request, Predicate<UserProfile> privilege)
            throws InsufficientUserPrivilegeException {
        final UserProfile userProfile = userManager.getRemoteUser(request);
        // The anonymous case is checked before the privilege so the mapper can answer 401 instead
        // of 403.
        if (userProfile == null) {
            throw new InsufficientUserPrivilegeException("You must be logged in.", true);
        }
        if (!privilege.test(userProfile)) {
            // Logs only the user key, and only at debug. The response message stays generic.
            logger.debug("User {} lacks the required privilege", userProfile.getUserKey());
            throw new InsufficientUserPrivilegeException("You do not have the required privileges.", false);
        }
        return userProfile;
    }

    /**
     * @param required true if the request needs web sudo
     * @param request  the request
     * @param response not used; the response is left to the exception mapper
     * @throws WebSudoRequiredException if web sudo is required and the request's session is not elevated
     */
    public void requireWebSudo(boolean required, HttpServletRequest request, @Nullable HttpServletResponse response)
            throws WebSudoRequiredException {
        // The sudo state is consulted only when required is true, so callers passing false never
        // need an elevated session.
        if (required && !webSudoManager.canExecuteRequest(request)) {
            throw new WebSudoRequiredException("This request requires an administrator session (web sudo).");
        }
    }
}
