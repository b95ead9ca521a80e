package de.priritor.userdeactivator.optimizer.util;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

/**
 * Bamboo runs the plugin on a single server node, so this node is always the one that does the
 * once-per-cluster work and there is never more than one node.
 */
@BambooComponent
public class BambooDcChecker implements DcChecker {

    @Override
    public boolean hasCurrentNodeLowestId() {
        // A constant answer; no node lookup is made.
        return true;
    }

    @Override
    public boolean isClusteredAndHasMoreThanOneNode() {
        // A constant: clustering never applies on Bamboo.
        return false;
    }
}
