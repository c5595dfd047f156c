/*
 * Network endpoint made of host, port and a flag marking whether traffic goes via a server. Each
 * constructor builds a "host:port" string, and equals and hashCode use only that string plus the
 * flag, so two addresses match only when host text, port and flag all agree.
 */
package pl.ixmevan.dea;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DEAAddress {

	private String host;
	private int port;
	private String address;
	private boolean viaServer;

	public DEAAddress(String host, int port, boolean viaServer) {
		this.host = host;
		this.port = port;
		this.viaServer = viaServer;
		address = host + ":" + port;
	}

	public DEAAddress(String address, boolean viaServer) {
		// Accepts "host" or "host:port"; a missing port falls back to DEAProtocol.DEA_PORT, more
		// than one colon throws, and a non-numeric port makes parseInt throw
		// NumberFormatException.
		String[] a = address.split(":");
		if (a.length > 2) {
			throw new IllegalArgumentException("Invalid node address " + address);
		}
		host = a[0];
		port = a.length > 1 ? Integer.parseInt(a[1]) : DEAProtocol.DEA_PORT;
		this.address = host + ":" + port;
		this.viaServer = viaServer;
	}

	public DEAAddress(DEAAddress address) {
		this(address.host, address.port, address.isViaServer());
	}

	public String getAddress() {
		return address;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isViaServer() {
		return viaServer;
	}

	public InetAddress getInetAddress() throws UnknownHostException {
		// Resolves the host on every call, which may perform a DNS lookup and throw
		// UnknownHostException.
		return InetAddress.getByName(host);
	}

	public String toString() {
		if (viaServer)
			return "[S]" + address;
		return address;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result + (viaServer ? 1231 : 1237);
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DEAAddress))
			return false;
		DEAAddress other = (DEAAddress) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (viaServer != other.viaServer)
			return false;
		return true;
	}

}
