package de.priritor.userdeactivator.autodeactivate.legacy;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import de.priritor.userdeactivator.model.AutoDeactivateConfiguration;

import java.util.Optional;

/**
 * Must be present for Bitbucket, Confluence and Bamboo, which do not need legacy migration.<br>
 * Always returns <code>Optional.empty()</code>.
 *
 */
@ConfluenceComponent
@BitbucketComponent
@BambooComponent
public class DummyLegacyAutoDeactivateConfigurationManager
    implements LegacyAutoDeactivateConfigurationManager {

    /**
     * Empty result means callers skip migration entirely on these products.
     */
    @Override
    public Optional<AutoDeactivateConfiguration> loadLegacyConfiguration() {
        return Optional.empty();
    }
}
