package de.priritor.atlasuser.impl.user.communardo;

import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Confluence bean for Communardo user profile attributes. It tracks the Communardo User Profile
 * add-on's services in the OSGi container and uses them while they are there; without the add-on it
 * reads and writes no profile attributes.
 */
@ConfluenceComponent
public class ConfluenceCommunardoUserProfileAdapter extends DelegatingCommunardoProfileAdapter {

	@Autowired
	public ConfluenceCommunardoUserProfileAdapter(@ConfluenceImport OsgiContainerManager osgiContainerManager,
	                                        @ConfluenceImport TransactionTemplate transactionTemplate) {
		// The host beans go to the shared base through init. This class differs from the Jira bean
		// only in its host annotations.
		init(osgiContainerManager, transactionTemplate);
	}
}
