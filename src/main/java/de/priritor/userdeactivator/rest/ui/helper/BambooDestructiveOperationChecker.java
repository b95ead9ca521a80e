/*
 * Bamboo variant of the destructive-operation check. shouldOmitInternal always returns false, so
 * no user is omitted on this basis.
 */
package de.priritor.userdeactivator.rest.ui.helper;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import de.priritor.atlasuser.api.user.AtlasUser;

@BambooComponent
public class BambooDestructiveOperationChecker extends DestructiveOperationChecker {

	@Override
	protected boolean shouldOmitInternal(final AtlasUser atlasUser) {
		return false;
	}
}
