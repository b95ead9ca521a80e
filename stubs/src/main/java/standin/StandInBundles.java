/*
 * Stand-in for the OSGi framework's view of the plugin: FrameworkUtil.getBundle answers a bundle for
 * the plugin's classes (de.priritor.*) through OSGi Connect's FrameworkUtilHelper, registered in
 * META-INF/services. The bundle's context answers service references by class name from the running
 * host's services; names the host doesn't serve answer null.
 */
package standin;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class StandInBundles implements FrameworkUtilHelper {

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        Host host = Host.current();
        if (host == null || !classFromBundle.getName().startsWith("de.priritor.")) {
            return Optional.empty();
        }
        BundleContext context = proxy(BundleContext.class, "plugin bundle context", (method, args) -> switch (method) {
            case "getServiceReference" -> serviceReference(host, (String) args[0]);
            case "getService" -> ((ServiceReference<?>) args[0]).getProperty("service");
            // Always true here; OSGi answers false when this context has no use of the service
            // left.
            case "ungetService" -> true;
            default -> throw new UnsupportedOperationException("The stand-in bundle context has no " + method);
        });
        return Optional.of(proxy(Bundle.class, "plugin bundle", (method, args) -> switch (method) {
            case "getBundleContext" -> context;
            // Other Bundle methods throw here, unlike a framework's bundle.
            default -> throw new UnsupportedOperationException("The stand-in bundle has no " + method);
        }));
    }

    private static ServiceReference<?> serviceReference(Host host, String className) {
        return host.services().entrySet().stream().filter(e -> e.getKey().getName().equals(className))
                .map(Map.Entry::getValue).findFirst()
                .map(service -> proxy(ServiceReference.class, "reference to " + className, (method, args) -> switch (method) {
                    case "getProperty" -> "service".equals(args[0]) ? service : null;
                    default -> throw new UnsupportedOperationException("The stand-in service reference has no " + method);
                })).orElse(null);
    }

    /** What a stand-in proxy answers to a call, by method name. */
    public interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    /** A proxy of the OSGi type named {@code name} in its toString, identity equality and hash. */
    public static <T> T proxy(Class<T> type, String name, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> switch (method.getName()) {
            case "toString" -> name;
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            default -> answer.answer(method.getName(), args);
        }));
    }
}
