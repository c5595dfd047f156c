/*
 * Address that also carries the peer's public and secret identity bytes; getId gives the public
 * identity as hex, or null when unset.
 */
package pl.ixmevan.dea;

public class DEAConnection extends DEAAddress {

	public ByteArray public_identity, secret_identity;

	/**
	 * Shares the same identity ByteArray objects rather than copying them, while the caller
	 * chooses the new viaServer flag.
	 */
	public DEAConnection(DEAConnection connection, boolean isServer) {
		super(connection.getHost(), connection.getPort(), isServer);
		public_identity = connection.public_identity;
		secret_identity = connection.secret_identity;
	}

	public DEAConnection(DEAAddress node) {
		super(node);
	}

	public DEAConnection(String address, boolean viaServer) {
		super(address, viaServer);
	}

	public DEAConnection(String host, int port, boolean viaServer) {
		super(host, port, viaServer);
	}

	public String getId() {
		return public_identity != null ? public_identity.toHex() : null;
	}

}
