/*
 * Confluence version of PlatformSpecifics. The remember-me lookup gets a username from
 * RememberMeService and turns it into a user key through the SAL UserManager. Read-only detection
 * looks up the component named accessModeService once, in the constructor, and keeps its
 * isReadOnlyAccessModeEnabled method. Each isReadOnlyMode call then invokes that method by
 * reflection. When the lookup or the call fails, read-only mode is reported as off.
 */
package de.priritor.userdeactivator.platform;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.seraph.service.rememberme.RememberMeService;
import com.atlassian.spring.container.ContainerManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class PlatformConfluence implements PlatformSpecifics {
    private static final Logger logger = LoggerFactory.getLogger(PlatformConfluence.class);

    /**
     * This is set when the instance is created, before the constructor body runs. The null check
     * in getUserKeyFromRememberMeCookie covers the case where the locator returns no component.
     */
    private final RememberMeService confluenceRememberMeService = ComponentLocator.getComponent(RememberMeService.class);
    private final UserManager userManager;

    // The access mode service may not be available on this system, so it is looked up by name and called via reflection
    private Object accessModeServiceObject;
    /**
     * This is only set when the accessModeService component exists and has the method.
     * isReadOnlyMode needs both this and accessModeServiceObject to be non-null before it invokes
     * anything.
     */
    private Method isReadOnlyAccessModeEnabledMethod;

    @Override
    public UserKey getUserKeyFromRememberMeCookie(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) {
        if (confluenceRememberMeService == null) {
            logger.debug("Could not initialize confluenceRememberMeService");
            return null;
        }

        final String userName = confluenceRememberMeService.getRememberMeCookieAuthenticatedUsername(httpServletRequest, httpServletResponse);
        // A null username from the service ends the lookup with null.
        if (userName == null) {
            return null;
        }

        // A username without a matching profile also gives null, so null is the single answer for
        // every way the lookup can fail.
        final UserProfile userProfile = userManager.getUserProfile(userName);
        if (userProfile != null) {
            return userProfile.getUserKey();
        }

        return null;
    }

    @Autowired
    public PlatformConfluence(final UserManager userManager) {
        this.userManager = userManager;

        // Any Throwable is caught here, including class-loading errors. A missing access mode
        // service therefore never stops this component from being created.
        try {
            final Object component = ContainerManager.getComponent("accessModeService");
            if (component != null) {
                logger.debug("Found component {}", component.getClass().getCanonicalName());
                try {
                    // The public no-argument method is looked up once here, so isReadOnlyMode does
                    // not repeat the reflective lookup on each call.
                    isReadOnlyAccessModeEnabledMethod = component.getClass().getMethod("isReadOnlyAccessModeEnabled");
                    accessModeServiceObject = component;
                } catch (final Throwable ignore) {
                    accessModeServiceObject = null;
                }
            } else {
                accessModeServiceObject = null;
            }
        } catch (final Throwable ignore) {
            logger.debug("Loading accessModeService failed, assuming that ReadOnly-Mode is not available on this system.");
            accessModeServiceObject = null;
            isReadOnlyAccessModeEnabledMethod = null;
        }
    }

    @Override
    public boolean isReadOnlyMode() {
        if (accessModeServiceObject != null && isReadOnlyAccessModeEnabledMethod != null) {
            try {
                // The stored method is invoked on every call, so a change of access mode shows up
                // on the next isReadOnlyMode call.
                final Object result = isReadOnlyAccessModeEnabledMethod.invoke(accessModeServiceObject);
                if (result instanceof Boolean) {
                    return (Boolean) result;
                }
                // Any result that is not a Boolean is logged and treated as read-only mode being
                // off.
                logger.error("Unexpected return type {} of isReadOnlyAccessModeEnabled(), assuming that Read-Only mode is not enabled.", result.getClass().getCanonicalName());
                return false;
            } catch (final Exception e) {
                // Reflective failures, such as an exception thrown inside the invoked method, are
                // logged and treated as read-only mode being off.
                logger.error("Invoking isReadOnlyAccessModeEnabled() via reflection failed, assuming that Read-Only mode is not enabled", e);
                return false;
            }
        }
        return false;
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.CONFLUENCE;
    }
}
