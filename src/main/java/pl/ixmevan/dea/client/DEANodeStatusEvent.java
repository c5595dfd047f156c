/*
 * Status event carrying a node's reported state and active connection type, null when none;
 * toString gives the state's label.
 */
package pl.ixmevan.dea.client;

import pl.ixmevan.events.Event;

public class DEANodeStatusEvent extends Event {

    public DEAClientConnectionState state;
    public DEAConnectionType connType;
    
    public DEANodeStatusEvent(String id, DEAClientConnectionState state, DEAConnectionType connType) {
        super(id);
        this.state = state;
        this.connType = connType;
    }
    
    @Override
    public String toString(){
        return state.toString();
    }
}
