/*
 * Builds ApplicationInformation from the host product's name and the servlet path the caller
 * passes in. The mutable part, the read-only flag, is added only when the caller asks for it.
 * getMutableApplicationInformation can also be called alone to get just that part.
 */
package de.priritor.reconfigure.systeminformation;

import de.priritor.reconfigure.api.ApplicationInformation;
import de.priritor.reconfigure.api.ApplicationInformationProvider;
import de.priritor.reconfigure.api.MutableApplicationInformation;
import de.priritor.userdeactivator.platform.PlatformSpecifics;

import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * Application information from the host product's {@link PlatformSpecifics}; the read-only mode
 * is read on every call.
 */
@Named
public class PlatformApplicationInformationProvider implements ApplicationInformationProvider {

    private final PlatformSpecifics platformSpecifics;

    @Inject
    public PlatformApplicationInformationProvider(PlatformSpecifics platformSpecifics) {
        this.platformSpecifics = platformSpecifics;
    }

    @Override
    public ApplicationInformation getApplicationInformation(String servletPath, boolean includeMutableInformation) {
        // When includeMutableInformation is false the mutable part stays null and the platform's
        // read-only flag is not queried.
        return new ApplicationInformation(platformSpecifics.getHostProduct().name(), servletPath,
                includeMutableInformation ? getMutableApplicationInformation() : null);
    }

    @Override
    public MutableApplicationInformation getMutableApplicationInformation() {
        return new MutableApplicationInformation(platformSpecifics.isReadOnlyMode());
    }
}
