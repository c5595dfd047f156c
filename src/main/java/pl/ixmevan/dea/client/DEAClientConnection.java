/*
 * Holds one way of reaching a node, its id, connection type, address and state, and can schedule
 * reconnection through a TimerTask whose run calls connect, which opens a session through the
 * DEAManager given at construction. Only one connector task is tracked, and creating a new one
 * cancels the previous.
 */
package pl.ixmevan.dea.client;

import java.util.TimerTask;

import pl.ixmevan.dea.DEAConnection;
import pl.ixmevan.dea.DEAManager;
import pl.ixmevan.dea.session.DEASession;

public class DEAClientConnection {
    private ConnectorTask connectorTask;

    /**
     * Cancelling clears the outer reference, so cancelConnectorTask returns false afterwards.
     */
    public class ConnectorTask extends TimerTask {

        @Override
        public void run() {
            connect();
        }

        @Override
        public boolean cancel() {
            connectorTask = null;
            return super.cancel();
        }

    }

    public TimerTask createConnectorTask() {
        cancelConnectorTask();
        return connectorTask = new ConnectorTask();
    }

    /**
     * Returns true only when a task was tracked; that task is cancelled and forgotten.
     */
    public boolean cancelConnectorTask() {
        if (connectorTask == null) {
            return false;
        }
        connectorTask.cancel();
        return true;
    }

    public DEASession session;
    public String id;
    private DEAManager mgr;
    public DEAConnection connection;
    public DEAConnectionType type;
    public DEAClientConnectionState state;

    public DEAClientConnection(String id, DEAManager mgr, DEAConnection connection,
                               DEAConnectionType type, DEAClientConnectionState state) {
        this.id = id;
        this.mgr = mgr;
        this.connection = connection;
        this.type = type;
        this.state = state;
    }

    /**
     * A null other sorts this one first; otherwise order follows the DEAConnectionType constants.
     */
    public int compareType(DEAClientConnection rc) {
        return rc == null ? -1 : this.type.compareTo(rc.type);
    }

    /**
     * Compares this connection's state with the given state in DEAClientConnectionState
     * declaration order.
     */
    public int compareTo(DEAClientConnectionState state) {
        return this.state.compareTo(state);
    }

    /**
     * Hash and equality use only id and type, not state or connection, so two entries for one node
     * and type are equal even in different states.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DEAClientConnection other = (DEAClientConnection) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (type != other.type)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return type + " is " + state;
    }

    /**
     * Delegates to the session part of the DEAManager given at construction, using this
     * connection's address.
     */
    public void connect() {
        mgr.session.connect(connection);
    }

}
