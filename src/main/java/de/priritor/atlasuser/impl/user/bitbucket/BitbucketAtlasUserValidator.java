/*
 * Registers the shared rename validator from UserRenamingBreaksMappingValidator as a Bitbucket
 * component. It passes the injected DirectoryAdapter and DirectoryManager to the parent
 * constructor unchanged and adds no behaviour of its own.
 */
package de.priritor.atlasuser.impl.user.bitbucket;

import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.impl.user.UserRenamingBreaksMappingValidator;

import jakarta.inject.Inject;

/**
 * Checks whether it is safe to allow certain rename operations
 */
@BitbucketComponent
public class BitbucketAtlasUserValidator extends UserRenamingBreaksMappingValidator {

    @Inject
    public BitbucketAtlasUserValidator(DirectoryAdapter directoryAdapter, DirectoryManager directoryManager) {
        super(directoryAdapter, directoryManager);
    }

}
