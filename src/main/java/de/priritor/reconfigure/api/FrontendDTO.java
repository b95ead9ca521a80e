package de.priritor.reconfigure.api;

import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.validate.api.ValidationResult;

/**
 * Everything the configuration UI needs to start: the configuration, the lists to select from,
 * the licence state, the initial UI state and the validation result of the configuration.
 *
 * @param <C> the configuration type
 */
public interface FrontendDTO<C extends Configuration> {

    C getConfig();

    /**
     * Selection lists and frontend state are typed as Object, so each service chooses their shape.
     */
    Object getSelectionLists();

    LicenseStatus getLicenseState();

    Object getFrontendState();

    ValidationResult getValidationResult();
}
