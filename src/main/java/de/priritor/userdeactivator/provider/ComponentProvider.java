/*
 * Bundles the three injected provider groups into one named component, so a consumer takes a
 * single constructor argument and reaches each service through the public final fields, e.g.
 * sp.userManager.
 */
package de.priritor.userdeactivator.provider;

import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * Component to home components.
 *
 */
@Named
public class ComponentProvider {
    public final SalProvider sp;
    public final InternalProvider ip;
    public final MiscellaneousProvider mp;

    @Inject
	public ComponentProvider(
            SalProvider sp,
            InternalProvider ip,
            MiscellaneousProvider mp) {
        this.sp=sp;
        this.ip=ip;
        this.mp=mp;
	}
}
