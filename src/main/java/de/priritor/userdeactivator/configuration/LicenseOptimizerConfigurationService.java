package de.priritor.userdeactivator.configuration;

import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;
import de.priritor.userdeactivator.platform.HostProduct;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Handles the applying of the various <code>ApplicationConfigurations</code> for the products.
 *
 */
public interface LicenseOptimizerConfigurationService {

    public Map<String,LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> getRunningConfiguration();
    
    public void configurationUpdated();
    
    public void autoDeactivationScheduleUpdated();
    
    public void receiveClusterNotification(final String message);
    
    /**
     * triggerImmediateUpdate false lets the new configuration take effect without forcing an
     * immediate optimization run.
     */
    public void applyConfiguration(final Map<String,LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> newConfig, boolean triggerImmediateUpdate);
    
    public void scheduleAutoDeactivationTask(boolean isMaster);
    
    public int getRemainingLicensesConfluence();
    public void setRemainingLicensesConfluence();
    public int getRemainingLicensesJiraServiceDesk();
    public void setRemainingLicensesJiraServiceDesk();
    public int getRemainingLicensesJiraCore();
    public void setRemainingLicensesJiraCore();
    public int getRemainingLicensesJiraSoftware();
    public void setRemainingLicensesJiraSoftware();

	/**
	 * Must never return null; callers may rely on an empty set instead.
	 */
	@Nonnull
	public Set<String> getOptimizedUsersGroups(@Nonnull HostProduct hostProduct);
	
	/**
	 * Whether requests for additional licenses to remote Jira products should be enabled.
	 * <p>This needs to be explicitly enabled; disabled by default.</p>
	 * 
	 * @return <code>true</code> if the requests should be enabled
	 */
	public default boolean isRelicenseOnApplicationLinkRequestsEnabled() {
	    // Implementations must override this to opt in.
	    return false;
	}

}
