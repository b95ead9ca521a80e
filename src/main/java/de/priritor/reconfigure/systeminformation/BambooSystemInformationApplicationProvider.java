package de.priritor.reconfigure.systeminformation;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import de.priritor.reconfigure.api.SystemInformationApplication;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Gathers information about the Application (Bamboo) installation in this instance. Bamboo's
 * API offers the plugin no database or cluster details, so only the JVM arguments are reported;
 * the other values stay unknown (null) and the node set is empty.
 */
@BambooComponent
public class BambooSystemInformationApplicationProvider implements SystemInformationApplicationProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public SystemInformationApplication getSystemInformationApplication() {
        final Map<String, String> info = new HashMap<>();
        // Arguments are joined with single spaces, e.g. [-Xmx2g, -Dx=1] gives "-Xmx2g -Dx=1"; an
        // argument that contains a space can no longer be told apart.
        info.put("jvmInputArguments", String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        // A new empty node set per call.
        return new SystemInformationApplicationImpl(info, new HashSet<>());
    }
}
