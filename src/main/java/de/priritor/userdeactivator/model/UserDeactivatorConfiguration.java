/*
 * Top-level settings object, read and written by Jackson through its annotated private fields. It
 * holds the auto-deactivate and license-optimizer sections plus several global switches, each
 * exposed through a plain getter and setter with no further logic.
 * LicenseOptimizerConfigurationEnhancer reads and rewrites the license-optimizer section in place.
 */
package de.priritor.userdeactivator.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.reconfigure.api.Configuration;

public class UserDeactivatorConfiguration implements Configuration {
    @JsonProperty
    private AutoDeactivateConfiguration autoDeactivateConfiguration;

    /**
     * Must be set before LicenseOptimizerConfigurationEnhancer.enhance or reduce runs, since both
     * dereference it without a null check.
     */
    @JsonProperty
    private LicenseOptimizerConfiguration licenseOptimizerConfiguration;

    @JsonProperty
    private boolean isUserBrowserResultCacheDisabledByDefault;

    @JsonProperty
    private boolean isOptimisedUserSearchForAnyDirectoryEnabled;

    /**
     * The only switch with a true initializer, so the statistics job stays enabled when the
     * property is absent from the JSON being read.
     */
    @JsonProperty()
    private boolean isStatisticsJobEnabled = true;

    /**
     * Null unless set; no default cron expression is supplied here.
     */
    @JsonProperty()
    private String statisticsJobCronExpression;

    @JsonProperty
    private boolean isRelicenseOnApplicationLinkRequestsEnabled;

    /**
     * The getIs and setIs names keep the is prefix of their fields, so each accessor pair matches
     * the annotated field name.
     */
    public boolean getIsUserBrowserResultCacheDisabledByDefault() {
        return isUserBrowserResultCacheDisabledByDefault;
    }

    public void setIsUserBrowserResultCacheDisabledByDefault(boolean userBrowserResultCacheDisabledByDefault) {
        isUserBrowserResultCacheDisabledByDefault = userBrowserResultCacheDisabledByDefault;
    }

    public boolean getIsOptimisedUserSearchForAnyDirectoryEnabled() {
        return isOptimisedUserSearchForAnyDirectoryEnabled;
    }

    public void setIsOptimisedUserSearchForAnyDirectoryEnabled(boolean optimisedUserSearchForAnyDirectoryEnabled) {
        isOptimisedUserSearchForAnyDirectoryEnabled = optimisedUserSearchForAnyDirectoryEnabled;
    }

    public AutoDeactivateConfiguration getAutoDeactivateConfiguration() {
        return autoDeactivateConfiguration;
    }

    public void setAutoDeactivateConfiguration(AutoDeactivateConfiguration autoDeactivateConfiguration) {
        this.autoDeactivateConfiguration = autoDeactivateConfiguration;
    }

    public LicenseOptimizerConfiguration getLicenseOptimizerConfiguration() {
        return licenseOptimizerConfiguration;
    }

    public void setLicenseOptimizerConfiguration(LicenseOptimizerConfiguration licenseOptimizerConfiguration) {
        this.licenseOptimizerConfiguration = licenseOptimizerConfiguration;
    }

    public boolean getIsStatisticsJobEnabled() {
        return isStatisticsJobEnabled;
    }

    public void setIsStatisticsJobEnabled(boolean isStatisticsJobEnabled) {
        this.isStatisticsJobEnabled = isStatisticsJobEnabled;
    }

    public String getStatisticsJobCronExpression() {
        return statisticsJobCronExpression;
    }

    public void setStatisticsJobCronExpression(String statisticsJobCronExpression) {
        this.statisticsJobCronExpression = statisticsJobCronExpression;
    }

    public boolean getIsRelicenseOnApplicationLinkRequestsEnabled() {
        return isRelicenseOnApplicationLinkRequestsEnabled;
    }

    public void setIsRelicenseOnApplicationLinkRequestsEnabled(boolean isRelicenseOnApplicationLinkRequestsEnabled) {
        this.isRelicenseOnApplicationLinkRequestsEnabled = isRelicenseOnApplicationLinkRequestsEnabled;
    }
}
