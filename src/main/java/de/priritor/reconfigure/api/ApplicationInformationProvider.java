package de.priritor.reconfigure.api;

/**
 * Provides information about the host application.
 */
public interface ApplicationInformationProvider {

    /**
     * @param servletPath              the servlet path of the current request
     * @param includeMutableInformation whether to include the state that can change at run time
     * @return the application information
     */
    ApplicationInformation getApplicationInformation(String servletPath, boolean includeMutableInformation);

    /**
     * @return the state of the application that can change at run time, read at the call
     */
    MutableApplicationInformation getMutableApplicationInformation();
}
