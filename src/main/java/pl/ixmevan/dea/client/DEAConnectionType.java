package pl.ixmevan.dea.client;

/**
 * How a node is reached. The declaration order is the priority: DEAClientConnection.compareType
 * ranks a LOCAL channel before DIRECT, REMOTE and SERVER.
 */
public enum DEAConnectionType {
    LOCAL,
    DIRECT,
    REMOTE,
    SERVER
}
