package de.priritor.atlascompat.jira8;

import de.priritor.atlascompat.api.exception.AtlasCompatComponentException;
import de.priritor.atlascompat.jira73.JiraServiceDesk33Api;

/**
 * Jira Service Management API for versions 4 to 11. The organization calls it needs are the same as
 * in Service Desk 3.3.
 */
public class JiraServiceDesk4Api extends JiraServiceDesk33Api {

    public JiraServiceDesk4Api() throws AtlasCompatComponentException {
        // Same components and the same AtlasCompatComponentException when they are missing.
        super();
    }
}
