package de.priritor.userdeactivator.configuration;

import de.priritor.userdeactivator.model.UserDeactivatorConfiguration;

/**
 * Handles the storing and restoring of the plugin configuration.
 *
 */
public interface UserDeactivatorConfigurationService {

    /**
     * @return the loaded configuration
     * @throws IllegalStateException if the UserDeactivatorConfiguration could not be read (null)
     */
    public UserDeactivatorConfiguration load() throws IllegalStateException;
    
    /**
     * Returns whether storing succeeded; callers here ignore the result.
     */
    public boolean save(final UserDeactivatorConfiguration conf);
    
}
