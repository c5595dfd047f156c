/*
 * Persistent store of node details keyed by node id, for listing, saving, loading and removing
 * nodes.
 */
package pl.ixmevan.dea.client;

import java.util.Collection;

public interface NodeRegistry {

    public abstract Collection<NodeDetails> listNodes();

    public abstract void storeNode(NodeDetails node);

    public abstract NodeDetails loadNode(String nodeid);

    public abstract void remove(String nodeid);

}
