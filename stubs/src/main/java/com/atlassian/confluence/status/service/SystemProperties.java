/* Stand-in for the Confluence host API: information on the runtime Confluence runs in. */
package com.atlassian.confluence.status.service;

public class SystemProperties {
    private final String appServer;
    private final String jvmInputArguments;

    public SystemProperties(String appServer, String jvmInputArguments) {
        this.appServer = appServer;
        this.jvmInputArguments = jvmInputArguments;
    }

    public String getAppServer() {
        return appServer;
    }

    public String getJvmInputArguments() {
        return jvmInputArguments;
    }
}
