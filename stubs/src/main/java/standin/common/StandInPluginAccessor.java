/*
 * Stand-in for the host's plugin system (PluginAccessor, PluginMetadataManager,
 * OsgiContainerManager): the host runs this one plugin and no other bundles or OSGi services.
 */
package standin.common;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;

import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.PluginDescriptor;
import standin.StandInBundles;

public class StandInPluginAccessor implements PluginAccessor {
    private static final Logger log = LoggerFactory.getLogger(StandInPluginAccessor.class);

    private final Plugin plugin;

    public StandInPluginAccessor(PluginDescriptor descriptor) {
        this.plugin = new InstalledPlugin(descriptor.pluginKey(),
                descriptor.name() == null || descriptor.name().isBlank() ? descriptor.pluginKey() : descriptor.name(),
                new PluginInformation(descriptor.version(), "priritor"));
    }

    /** The plugin itself, as installed and enabled in the host. */
    public Plugin plugin() {
        return plugin;
    }

    @Override
    public Collection<Plugin> getPlugins() {
        return List.of(plugin);
    }

    @Override
    public Plugin getPlugin(String key) {
        return plugin.getKey().equals(key) ? plugin : null;
    }

    /** PluginMetadataManager: the plugin was installed by an administrator, not bundled with the host. */
    public boolean isUserInstalled(Plugin p) {
        return p != null && plugin.getKey().equals(p.getKey());
    }

    /**
     * OsgiContainerManager: an unopened tracker in a framework without further bundles; it tracks
     * no service (size() 0, getService() null).
     */
    public ServiceTracker<?, ?> getServiceTracker(String interfaceClassName) {
        log.info("OSGi service tracker for {}: no such service in the stand-in host", interfaceClassName);
        BundleContext context = StandInBundles.proxy(BundleContext.class, "stand-in bundle context", (method, args) -> switch (method) {
            case "createFilter" -> FrameworkUtil.createFilter((String) args[0]);
            default -> throw new UnsupportedOperationException("The stand-in host has no OSGi framework");
        });
        return new ServiceTracker<>(context, interfaceClassName, null);
    }

    private record InstalledPlugin(String key, String name, PluginInformation information) implements Plugin {
        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Always ENABLED in this stub, whereas a real plugin reports its current state.
         */
        @Override
        public PluginState getPluginState() {
            return PluginState.ENABLED;
        }

        @Override
        public PluginInformation getPluginInformation() {
            return information;
        }
    }
}
