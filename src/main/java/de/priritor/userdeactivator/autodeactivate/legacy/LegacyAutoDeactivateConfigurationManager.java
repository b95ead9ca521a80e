package de.priritor.userdeactivator.autodeactivate.legacy;

import de.priritor.userdeactivator.model.AutoDeactivateConfiguration;

import java.util.Optional;

/**
 * Handles loading of legacy task configurations saved by older versions of User Deactivator.
 *
 */
public interface LegacyAutoDeactivateConfigurationManager {

    /**
     * Returns empty when nothing is stored or the stored data cannot be converted; callers must
     * not treat empty as a failure.
     */
    Optional<AutoDeactivateConfiguration> loadLegacyConfiguration();
	
}
