/*
 * Mutable record of a node as discovered or stored: identity, display data, direct host and
 * pairing string. update merges a new discovery and reports whether anything changed.
 */
package pl.ixmevan.dea.client;

import pl.ixmevan.dea.DEAAddress;
import pl.ixmevan.dea.DEAProtocol;

public class NodeDetails {

    public String id;
    public String name;
    public String label;
    public String version;
    public String serial;
    public String directHost;
    public String pair;

    public NodeDetails(String id) {
        this.id = id;
    }

    public NodeDetails(String id, String name, String label, String version, String serial, String directHost, String pair) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.version = version;
        this.serial = serial;
        this.directHost = directHost;
        this.pair = pair;
    }
    
    /**
     * Arguments must be non-null, since equals is called on them. The host is taken only from a
     * DIRECT discovery; e.g. a REMOTE hit with a new host returns false when name and version
     * match.
     */
    public boolean update(String newName, String newVersion, String host, DEAConnectionType ct) {
    	boolean updated = false;
		if (!newName.equals(this.name)) {
			this.name = newName;
			updated = true;
		}
		if (!newVersion.equals(this.version)) {
			this.version = newVersion;
			updated = true;
		}
		if (!newName.equals(this.name)) {
			this.name = newName;
			updated = true;
		}
		if (ct == DEAConnectionType.DIRECT) {
	        if (!host.equals(this.directHost)) {
				this.directHost = host;
				updated = true;
			}
		}
		return updated;
	}

	/**
	 * Always uses the standard DEA port with the stored direct host.
	 */
	public DEAAddress getDirectAddress() {
        return new DEAAddress(directHost, DEAProtocol.DEA_PORT, false);
    }

    public String toString() {
        return String.format("NodeDetails[id=%s,  name=%s, label=%s, version=%s, serial=%s, direct=%s]", 
                id, name, label, version, serial, directHost);
    }
}
