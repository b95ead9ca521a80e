/*
 * Stand-in for the host's SAL LicenseHandler: the product licence of each application of the running
 * product, with the seats from HostData.applications.
 */
package standin.common;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;

import java.util.LinkedHashSet;
import java.util.Set;

import standin.Host;
import standin.HostData;

public class StandInLicenseHandler implements LicenseHandler {
    private final Host host;

    public StandInLicenseHandler(Host host) {
        this.host = host;
    }

    /** The host data lists the applications of every product; this host runs only its own product's. */
    private boolean isOwnApplication(String key) {
        return host.is("jira") ? key.startsWith("jira-") : key.equals(host.is("confluence") ? "conf" : host.is("bitbucket") ? "stash" : host.product);
    }

    @Override
    public Set<String> getProductKeys() {
        Set<String> keys = new LinkedHashSet<>();
        synchronized (host.data) {
            host.data.applications.stream().filter(a -> isOwnApplication(a.key)).forEach(a -> keys.add(a.key));
        }
        return keys;
    }

    @Override
    public SingleProductLicenseDetailsView getProductLicenseDetails(String productKey) {
        return host.data.application(productKey).filter(a -> isOwnApplication(a.key)).map(License::new).orElse(null);
    }

    /**
     * The licence of one application, read from its seats in the host data. The versions this host
     * reports exist only as Data Center, so the licence is a Data Center licence.
     */
    private record License(HostData.Application app) implements SingleProductLicenseDetailsView {
        @Override
        public String getProductDisplayName() {
            return app.name != null ? app.name : app.key;
        }

        @Override
        public boolean isUnlimitedNumberOfUsers() {
            return app.seats < 0;
        }

        @Override
        public int getNumberOfUsers() {
            return app.seats < 0 ? -1 : app.seats;
        }

        /**
         * Always true in this stub, whereas SAL reports whether the actual licence is a Data
         * Center licence.
         */
        @Override
        public boolean isDataCenter() {
            return true;
        }
    }
}
