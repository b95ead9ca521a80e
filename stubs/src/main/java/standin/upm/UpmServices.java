/* Stand-in for the Universal Plugin Manager (UPM): registers its services with the stand-in host. */
package standin.upm;

import com.atlassian.upm.api.license.PluginLicenseManager;

import standin.Host;

public final class UpmServices {

    private UpmServices() {
    }

    public static void register(Host host) {
        // Only PluginLicenseManager is provided, unlike UPM.
        host.provide(PluginLicenseManager.class, new StandInPluginLicenseManager());
    }
}
