/*
 * Immutable holder of one application's license figures: its key, the limit, the used count and
 * the available count, each stored exactly as passed in.
 */
package de.priritor.userdeactivator.licenselimits.details;

public class LicenseCount {

    private final String applicationKey;
    private final int limit;
    private final int used;
    /**
     * Not derived from limit and used; the constructor takes it as given, so the three counts
     * agree only if the caller makes them agree.
     */
    private final int available;

    public LicenseCount(String applicationKey, int limit, int used, int available) {
        this.applicationKey = applicationKey;
        this.limit = limit;
        this.used = used;
        this.available = available;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public int getLimit() {
        return limit;
    }

    public int getUsed() {
        return used;
    }

    public int getAvailable() {
        return available;
    }

}
