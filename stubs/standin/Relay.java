/*
 * Stand-in for the relay server, for runs and tests on loopback. A client exchanges keys and hellos
 * with it, has it check its pairings with the bases it serves, and sends flags-4 packets through
 * it: each goes to the address last seen for its destination identity, with the sender's identity
 * as source, in both directions.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAPacket;

public class Relay extends Peer {

	private final Base[] bases;
	/** Address by identity: the bases', and each client's from its last packet. */
	private final Map<String, SocketAddress> addresses = new ConcurrentHashMap<>();

	public Relay(String host, int port, Base... bases) throws IOException {
		super(host, port);
		this.bases = bases;
		for (Base b : bases) {
			addresses.put(b.id(), new InetSocketAddress(b.host, b.port));
		}
	}

	@Override
	protected void relayed(DEAPacket p, SocketAddress from) throws IOException {
		ByteArray source = p.getByteArray(0x92), destination = p.getByteArray(0x93);
		addresses.put(source.toHex(), from);
		SocketAddress to = destination == null ? null : addresses.get(destination.toHex());
		if (to != null) {
			DEAPacket f = new DEAPacket(0x02, 4);
			f.put(0x92, source);
			f.put(0xbf, p.getByteArray(0xbf));
			send(f, to);
		}
	}

	@Override
	protected void request(Link l, DEAPacket p) throws IOException {
		if (p.type == 0x40) {
			reply(l, packet(0x80, 0x90, identity));
		} else if (p.type == 0x52) {
			ByteArray pairing = p.getByteArray(0x91);
			DEAPacket r = packet(0x92);
			for (Base b : bases) {
				if (pairing != null && b.pairings.containsValue(pairing.toHex())) {
					r.put(0xd4, b.host + ":" + b.port);
					r.put(0x90, b.identity);
				}
			}
			reply(l, r);
		}
	}
}
