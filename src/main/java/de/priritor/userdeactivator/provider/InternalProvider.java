/*
 * Groups sixteen of the application's own injected services into one named component whose public
 * final fields expose them directly. The container builds it through the @Inject constructor,
 * which copies each argument into the field of the same name. There is no other logic, no null
 * check and no method, so the fields are fixed once construction ends and any null passed in stays
 * null.
 */
package de.priritor.userdeactivator.provider;

import de.priritor.userdeactivator.configuration.UserDeactivatorConfigurationService;
import de.priritor.userdeactivator.email.AutoDeactivateEmailHandler;
import de.priritor.userdeactivator.email.SoonDeactivateEmailHandler;
import de.priritor.userdeactivator.lastactivity.UserLastActivityCache;
import de.priritor.userdeactivator.licenselimits.LicenseLimits;
import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;
import de.priritor.userdeactivator.optimizer.util.DcChecker;
import de.priritor.userdeactivator.platform.PlatformSpecifics;
import de.priritor.userdeactivator.rest.ui.ResultManager;
import de.priritor.userdeactivator.rest.ui.helper.AppAuthorizationChecker;
import de.priritor.userdeactivator.rest.ui.helper.DestructiveOperationChecker;
import de.priritor.userdeactivator.rest.ui.helper.GroupHelper;
import de.priritor.userdeactivator.scheduler.SchedulerManager;
import de.priritor.userdeactivator.servlet.filter.helper.AuthenticationHelper;
import de.priritor.userdeactivator.util.UserUtil;
import de.priritor.userdeactivator.util.cache.SearchResultCache;

import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * Component to home components.
 *
 */

@Named
public class InternalProvider {
    /**
     * Public final fields stand in for getters, so callers chain straight through, e.g.
     * componentProvider.ip.lastActivityCache; being final, their values are visible to other
     * threads once the constructor returns.
     */
    public final UserLastActivityCache lastActivityCache;
    public final SchedulerManager schedulerManager;
    public final ResultManager resultManager;
    public final AppAuthorizationChecker appAuthorizationChecker;
    public final UserUtil userUtil;
    public final SearchResultCache searchResultCache;
    public final DestructiveOperationChecker destructiveOperationChecker;
    public final SoonDeactivateEmailHandler soonDeactivateEmailHandler;
    public final AutoDeactivateEmailHandler autoDeactivateEmailHandler;
    public final UserDeactivatorConfigurationService configurationService;
    public final LicenseLimits licenseLimits;
    public final PlatformSpecifics platformSpecifics;
    public final LicenseOptimizerConfigurationEnhancer licenseOptimizerConfigurationEnhancer;
    public final GroupHelper groupHelper;
    
    public final AuthenticationHelper authenticationHelper;
    public final DcChecker dcChecker;

    /**
     * Arguments are matched to parameters by type, not by position, so the parameter order need
     * not follow the field order; adding a dependency means adding a field, a parameter and an
     * assignment.
     */
    @Inject
	public InternalProvider(
    		UserLastActivityCache lastActivityCache,
    		SchedulerManager schedulerManager,
    		ResultManager resultManager,
    		AppAuthorizationChecker appAuthorizationChecker,
    		UserUtil userUtil,
    		SearchResultCache searchResultCache,
    		DestructiveOperationChecker destructiveOperationChecker,
            SoonDeactivateEmailHandler soonDeactivateEmailHandler,
            AutoDeactivateEmailHandler autoDeactivateEmailHandler,
            UserDeactivatorConfigurationService configurationService,
            LicenseLimits licenseLimits,
            PlatformSpecifics platformSpecifics,
            LicenseOptimizerConfigurationEnhancer licenseOptimizerConfigurationEnhancer,
            GroupHelper groupHelper,
            AuthenticationHelper authenticationHelper,
            DcChecker dcChecker) {
        // Same as the implicit super() call Java adds; Object's constructor does nothing here.
        super();
        // Every final field must be assigned exactly once in this constructor, so leaving out one
        // of these assignments stops the class from compiling.
        this.lastActivityCache = lastActivityCache;
        this.schedulerManager = schedulerManager;
        this.resultManager = resultManager;
        this.appAuthorizationChecker = appAuthorizationChecker;
        this.userUtil = userUtil;
        this.searchResultCache = searchResultCache;
        this.destructiveOperationChecker = destructiveOperationChecker;
    	this.soonDeactivateEmailHandler = soonDeactivateEmailHandler;
        this.autoDeactivateEmailHandler = autoDeactivateEmailHandler;
        this.configurationService = configurationService;
        this.licenseLimits = licenseLimits;
        this.platformSpecifics = platformSpecifics;
        this.licenseOptimizerConfigurationEnhancer = licenseOptimizerConfigurationEnhancer;
        this.groupHelper = groupHelper;
        this.authenticationHelper = authenticationHelper;
        this.dcChecker = dcChecker;
	}
}
