/* Stand-in for the Jira host API: one node of the Jira cluster. */
package com.atlassian.jira.cluster;

public final class Node {
    /**
     * NodeState here has only ACTIVE, unlike Jira's enum, which also has states such as OFFLINE.
     */
    public enum NodeState {
        ACTIVE
    }

    private final String nodeId;
    private final String ip;
    private final String nodeVersion;
    private final NodeState state;

    public Node(String nodeId, String ip, String nodeVersion, NodeState state) {
        this.nodeId = nodeId;
        this.ip = ip;
        this.nodeVersion = nodeVersion;
        this.state = state;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getIp() {
        return ip;
    }

    public String getNodeVersion() {
        return nodeVersion;
    }

    public NodeState getState() {
        return state;
    }
}
