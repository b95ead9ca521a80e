package de.priritor.atlasuser.api;

/**
 * The host products the user adapters run on.
 */
public enum HostProduct {
    /**
     * Same products as the is-platform checks of AtlasCompatApiFactory.
     */
    JIRA,
    CONFLUENCE,
    BITBUCKET,
    BAMBOO,
    FECRU
}
