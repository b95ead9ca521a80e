/*
 * Stand-in for the host product itself (Jira, Confluence, Bitbucket or Bamboo): the product chosen at
 * the start, its data, its working folder and the services it hands to the plugin.
 */
package standin;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class Host {
    private static volatile Host current;
    private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<>();

    /** jira, confluence, bitbucket or bamboo */
    public final String product;
    public final HostData data;
    /** Working folder: the outbox and the database live here. */
    public final Path home;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();

    public Host(String product, HostData data, Path home) {
        this.product = product;
        this.data = data;
        this.home = home;
        current = this;
    }

    /** The running host; static host accessors (ComponentAccessor and the like) answer from it. */
    public static Host current() {
        return current;
    }

    public boolean is(String productName) {
        return product.equals(productName);
    }

    public synchronized <T> void provide(Class<T> type, T service) {
        services.put(type, service);
    }

    public synchronized <T> T service(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            for (Object candidate : services.values()) {
                if (type.isInstance(candidate)) {
                    return type.cast(candidate);
                }
            }
            throw new IllegalStateException("The stand-in host has no service " + type.getName());
        }
        return type.cast(service);
    }

    public synchronized Map<Class<?>, Object> services() {
        return new LinkedHashMap<>(services);
    }

    /** The name of the user logged in for the current request thread, or null. */
    public static String currentUser() {
        return CURRENT_USER.get();
    }

    public static void setCurrentUser(String userName) {
        if (userName == null) {
            CURRENT_USER.remove();
        } else {
            CURRENT_USER.set(userName);
        }
    }
}
