/*
 * Collects five services from shared libraries (user and directory adapters, privilege and license
 * checkers, a compatibility API factory) into one named component, exposing each through a public
 * final field set once by the constructor.
 */
package de.priritor.userdeactivator.provider;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.reconfigure.PrivilegeChecker;

import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * Component to home components.
 *
 */
@Named
public class MiscellaneousProvider {
    public final AtlasUserAdapter atlasUserAdapter;
    public final DirectoryAdapter directoryAdapter;
    public final PrivilegeChecker privilegeChecker;
    public final LicenseChecker licenseChecker;
    public final AtlasCompatApiFactory atlasCompatApiFactory;

    /**
     * The compat factory is the third parameter but the fifth field; because injection matches by
     * type, only the assignments below have to pair each argument with its field.
     */
    @Inject
	public MiscellaneousProvider(
    		AtlasUserAdapter atlasUserAdapter,
            DirectoryAdapter directoryAdapter,
            AtlasCompatApiFactory atlasCompatApiFactory,
            PrivilegeChecker privilegeChecker,
             LicenseChecker licenseChecker) {
        super();
        this.atlasUserAdapter = atlasUserAdapter;
        this.directoryAdapter = directoryAdapter;
        this.atlasCompatApiFactory = atlasCompatApiFactory;
        this.privilegeChecker = privilegeChecker;
        this.licenseChecker = licenseChecker;
    }
}
