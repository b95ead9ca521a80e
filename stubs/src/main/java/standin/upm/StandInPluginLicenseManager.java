/*
 * Stand-in for the Universal Plugin Manager's PluginLicenseManager: no licence is installed.
 * Only a test's own call (installLicenseForTest) installs one; no start option, setting, file or
 * endpoint does.
 */
package standin.upm;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class StandInPluginLicenseManager implements PluginLicenseManager {

    private static volatile PluginLicense installed;

    private final String pluginKey;

    public StandInPluginLicenseManager() {
        Properties properties = new Properties();
        try (InputStream in = StandInPluginLicenseManager.class.getResourceAsStream("/plugin.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Reading /plugin.properties failed", e);
        }
        // This is null when /plugin.properties or its pluginkey entry is missing. UPM gives the
        // key of the plugin it serves instead.
        this.pluginKey = properties.getProperty("pluginkey");
    }

    /** For tests only: installs the given licence for the plugin. */
    public static void installLicenseForTest(PluginLicense license) {
        installed = license;
    }

    /** For tests only: removes an installed licence. */
    public static void uninstallForTest() {
        installed = null;
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.option(installed);
    }
}
