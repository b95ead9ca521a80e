/*
 * The host products this code can run in, as returned by PlatformSpecifics.getHostProduct.
 */
package de.priritor.userdeactivator.platform;

public enum HostProduct {
    JIRA, CONFLUENCE, BITBUCKET, BAMBOO, FECRU //Fisheye & Crucible
}
