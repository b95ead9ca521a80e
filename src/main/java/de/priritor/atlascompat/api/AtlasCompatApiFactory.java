package de.priritor.atlascompat.api;

import java.util.Optional;

/**
 * Tells which host product the plugin runs on and hands out the product-specific compat APIs that
 * fit the host's version.
 */
public interface AtlasCompatApiFactory {

    /**
     * The host's raw version string; Version.of reads its major and minor numbers from it, and a
     * part that cannot be read counts as 0.
     */
    String getPlatformApplicationId();

    String getPlatformApplicationDisplayName();

    String getPlatformApplicationVersion();

    /**
     * These checks match the products in HostProduct: Jira, Confluence, Bitbucket, Bamboo and
     * FECRU.
     */
    boolean isJiraPlatform();

    boolean isConfluencePlatform();

    boolean isBitbucketPlatform();

    boolean isBambooPlatform();

    boolean isFecruPlatform();

    /**
     * @return The Jira platform API, or empty when not on a supported Jira.
     */
    Optional<JiraPlatformApi> getJiraPlatformApi();

    /**
     * @return The Jira Service Management API, or empty when it is not installed, not supported or its
     * components are not available.
     */
    Optional<JiraServiceDeskApi> getJiraServiceDeskApi();
}
