package de.priritor.commons.license;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides from the licence the Universal Plugin Manager holds for this plugin whether the plugin
 * is licensed. Licensing is always enforced: without a valid licence the plugin is not licensed.
 */
@Named
public class LicenseChecker {

    private static final Logger logger = LoggerFactory.getLogger(LicenseChecker.class);

    static final String MESSAGE_NO_LICENSE = "No license is installed for this app.";
    static final String MESSAGE_VALID = "The license is valid.";
    static final String MESSAGE_INVALID = "The license is not valid";

    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public LicenseChecker(@ComponentImport PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Checks the licence on every call, so an installed, removed or expired licence shows on the
     * next check.
     *
     * @return the licence status; never null
     */
    public LicenseStatus checkLicense() {
        final Option<PluginLicense> licenseOption = pluginLicenseManager.getLicense();
        if (!licenseOption.isDefined()) {
            logger.debug("No license installed for {}", pluginLicenseManager.getPluginKey());
            // enforced is true in every returned status, including when no licence is installed.
            return new LicenseStatus(false, true, false, MESSAGE_NO_LICENSE);
        }
        final PluginLicense license = licenseOption.get();
        // An evaluation licence counts as licensed as long as it is valid; it is flagged as such.
        if (license.isValid()) {
            // The evaluation flag is passed through, so a valid evaluation licence is both
            // licensed and marked evaluation.
            return new LicenseStatus(true, true, license.isEvaluation(), MESSAGE_VALID);
        }
        // With an error "EXPIRED" the message reads "The license is not valid: EXPIRED.". Without
        // one it reads "The license is not valid.", since MESSAGE_INVALID has no full stop.
        final String reason = license.getError().isDefined() ? ": " + license.getError().get() : "";
        logger.debug("License of {} is not valid{}", pluginLicenseManager.getPluginKey(), reason);
        return new LicenseStatus(false, true, license.isEvaluation(), MESSAGE_INVALID + reason + ".");
    }
}
