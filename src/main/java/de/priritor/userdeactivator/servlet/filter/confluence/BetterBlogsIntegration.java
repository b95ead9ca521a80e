/*
 * Finds the users watching a space's blog by calling an optional OSGi service through reflection,
 * so this code needs no compile-time dependency on it. The method gets its own bundle context,
 * looks the service up by interface name, loads that interface through the service's class loader,
 * and invokes the named method with the space. Every path that cannot finish returns an empty
 * list. This covers a null space, no context, no reference, a null service, any exception, or a
 * non-List result.
 */
package de.priritor.userdeactivator.servlet.filter.confluence;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up the users watching a space's blog via the Better Blogs app's
 * {@code BlogWatchersService}, which is obtained as an OSGi service. Invoking it
 * through reflection keeps Better Blogs an optional runtime dependency — when the
 * app is absent this returns no users.
 */
@ConfluenceComponent
public class BetterBlogsIntegration
{
    /**
     * Used both as the OSGi registry key and as the class name loaded reflectively, so it must
     * match the registered interface name exactly.
     */
    private static final String BLOG_WATCHERS_SERVICE_CLASS = "com.arijea.plugins.betterblogs.service.BlogWatchersService";
    private static final String GET_USERS_METHOD = "getUsersWatchingSpaceBlog";
    private static final Logger log = LoggerFactory.getLogger(BetterBlogsIntegration.class);

    @SuppressWarnings("unchecked")
    public List<ConfluenceUser> getUsersWatchingSpaceBlog(Space space)
    {
        if (space == null) {
            return Collections.emptyList();
        }

        // FrameworkUtil returns null when this class was not loaded by an OSGi bundle, for example
        // in plain unit tests.
        final Bundle bundle = FrameworkUtil.getBundle(BetterBlogsIntegration.class);
        final BundleContext bundleContext = bundle == null ? null : bundle.getBundleContext();
        if (bundleContext == null) {
            return Collections.emptyList();
        }

        final ServiceReference<?> serviceReference = bundleContext.getServiceReference(BLOG_WATCHERS_SERVICE_CLASS);
        if (serviceReference == null) {
            log.debug("Better Blogs BlogWatchersService not registered; skipping blog watcher lookup");
            return Collections.emptyList();
        }

        try {
            final Object service = bundleContext.getService(serviceReference);
            if (service == null) {
                return Collections.emptyList();
            }
            // Loaded through the implementation's class loader because this bundle does not import
            // the interface; getMethod then resolves the public method taking a Space.
            final Class<?> serviceInterface = service.getClass().getClassLoader().loadClass(BLOG_WATCHERS_SERVICE_CLASS);
            final Method getUsersWatchingSpaceBlog = serviceInterface.getMethod(GET_USERS_METHOD, Space.class);
            final Object result = getUsersWatchingSpaceBlog.invoke(service, space);
            return result instanceof List ? (List<ConfluenceUser>) result : Collections.emptyList();
        } catch (Exception e) {
            log.error("Better Blogs is installed but obtaining its blog watchers failed for space {}", space.getKey(), e);
            return Collections.emptyList();
        } finally {
            // Runs on every exit from the try, including the null-service return, so the looked-up
            // reference is always released.
            bundleContext.ungetService(serviceReference);
        }
    }
}
