/*
 * Per-product cluster queries: whether this node has the lowest id, and whether the cluster has
 * more than one node.
 */
package de.priritor.userdeactivator.optimizer.util;

public interface DcChecker {
    boolean hasCurrentNodeLowestId();

    boolean isClusteredAndHasMoreThanOneNode();
}
