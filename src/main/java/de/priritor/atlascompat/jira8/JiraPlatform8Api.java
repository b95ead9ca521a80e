package de.priritor.atlascompat.jira8;

import de.priritor.atlascompat.api.exception.AtlasCompatComponentException;
import de.priritor.atlascompat.jira73.JiraPlatform73Api;

/**
 * Jira platform API for Jira 8 to 11. The calls it needs have not changed since Jira 7.3, so it uses
 * the same Jira components.
 */
public class JiraPlatform8Api extends JiraPlatform73Api {

    public JiraPlatform8Api() throws AtlasCompatComponentException {
        // Same components and the same AtlasCompatComponentException when they are missing.
        super();
    }
}
