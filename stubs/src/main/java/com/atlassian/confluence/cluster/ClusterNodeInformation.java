/* Stand-in for the Confluence host API: information on a cluster node. */
package com.atlassian.confluence.cluster;

import java.util.Optional;

public class ClusterNodeInformation {
    private final String anonymizedNodeIdentifier;
    private final String nodeName;

    public ClusterNodeInformation(String anonymizedNodeIdentifier, String nodeName) {
        this.anonymizedNodeIdentifier = anonymizedNodeIdentifier;
        this.nodeName = nodeName;
    }

    public String getAnonymizedNodeIdentifier() {
        return anonymizedNodeIdentifier;
    }

    public Optional<String> humanReadableNodeName() {
        return Optional.ofNullable(nodeName);
    }
}
