/*
 * Stand-in part shared by the home-automation base and the relay server stand-ins (Base, Relay),
 * for runs and tests on loopback: a UDP socket on host:port, the curve25519 key exchange and the
 * encrypted DEA envelope, built on the app's own DEAProtocol, ByteArray, AES, MD5 and ECC. Keys are
 * remembered per client identity.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAPacket;
import pl.ixmevan.dea.DEAProtocol;
import pl.ixmevan.dea.Util;
import pl.ixmevan.dea.crypto.AES;
import pl.ixmevan.dea.crypto.ECC;
import pl.ixmevan.dea.crypto.MD5;

public abstract class Peer {

	/** A client as reached one way: straight at an address, or through the relay at that address. */
	public static class Link {
		final SocketAddress address;
		final ByteArray via, client;
		volatile ByteArray key;
		volatile boolean paired;
		int notify;
		final Set<String> streams = ConcurrentHashMap.newKeySet();

		Link(SocketAddress address, ByteArray via, ByteArray client) {
			this.address = address;
			this.via = via;
			this.client = client;
		}
	}

	public final String host;
	public final int port;
	public final ByteArray identity;
	protected final DatagramSocket socket;
	private final ByteArray secret = ECC.private_key();
	private final ByteArray pub = ECC.public_key(secret);
	/** Keys by client identity, and keys of a finished key exchange by route until they are used. */
	private final Map<String, ByteArray> keys = new ConcurrentHashMap<>(), fresh = new ConcurrentHashMap<>();
	protected final Map<String, Link> links = new ConcurrentHashMap<>();

	protected Peer(String host, int port) throws IOException {
		this.host = host;
		this.port = port;
		identity = MD5.hash(new ByteArray((getClass().getSimpleName() + host + ":" + port).getBytes()));
		socket = bind(new InetSocketAddress(host, port));
		listen(socket, false);
	}

	/** Binds with SO_REUSEADDR, so that several stand-ins may also share a wildcard socket. */
	protected static DatagramSocket bind(InetSocketAddress address) throws IOException {
		DatagramSocket s = new DatagramSocket(null);
		s.setReuseAddress(true);
		s.bind(address);
		return s;
	}

	protected void listen(DatagramSocket s, boolean wildcard) {
		Thread t = new Thread(() -> {
			byte[] buffer = new byte[65536];
			while (!s.isClosed()) {
				try {
					DatagramPacket d = new DatagramPacket(buffer, buffer.length);
					s.receive(d);
					DEAPacket p = DEAProtocol.deserialize(new ByteArray(buffer, 0, d.getLength()));
					synchronized (this) {
						if (wildcard) {
							broadcast(p, d.getSocketAddress());
						} else if (p.flags == 4) {
							relayed(p, d.getSocketAddress());
						} else {
							receive(p, d.getSocketAddress(), null);
						}
					}
				} catch (Exception e) {
					if (!s.isClosed()) {
						e.printStackTrace();
					}
				}
			}
		}, getClass().getSimpleName() + " " + host);
		t.setDaemon(true);
		t.start();
	}

	public void close() {
		socket.close();
	}

	/** A packet sent to every stand-in on the port (search); only a base answers it. */
	protected void broadcast(DEAPacket p, SocketAddress from) throws IOException {
	}

	/** A flags-4 packet: through the relay between a client and a base. */
	protected abstract void relayed(DEAPacket p, SocketAddress from) throws IOException;

	/** An encrypted request of a client. */
	protected abstract void request(Link l, DEAPacket p) throws IOException;

	/** A plain packet that is neither a key exchange nor an envelope. */
	protected void plain(DEAPacket p, SocketAddress from) throws IOException {
	}

	/** A packet straight from "from", or with "via" (the client identity) through the relay at "from". */
	protected void receive(DEAPacket p, SocketAddress from, ByteArray via) throws IOException {
		String route = from + (via == null ? "" : "/" + via.toHex());
		ByteArray id = p.getByteArray(0x90), data = p.getByteArray(0xbe);
		if (p.type == 0x41) {
			fresh.put(route, MD5.hash(ECC.shared_key(secret, p.getByteArray(0xbf))));
			ByteArray b = new ByteArray();
			b.writeBytes(pub);
			b.writeBytes(new ByteArray(32)); // read by the client and unused
			send(new Link(from, via, null), packet(0x81, 0xbf, b));
		} else if (id == null || data == null) {
			if (via == null) {
				plain(p, from);
			}
		} else {
			Link l = links.computeIfAbsent(route + "/" + id.toHex(), k -> new Link(from, via, id));
			for (ByteArray key : new ByteArray[] { fresh.get(route), keys.get(id.toHex()) }) {
				ByteArray body = key == null ? null : new ByteArray(data.bytes, 4, data.length() - 4);
				if (body != null && open(key, body) == new ByteArray(data.bytes, 0, 4).readInt()) {
					fresh.remove(route, key);
					keys.put(id.toHex(), l.key = key);
					while (body.bytesAvailable() > 0) {
						request(l, DEAProtocol.deserialize(body));
					}
					return;
				}
			}
			if (fresh.get(route) == null) {
				// no key for this client on this way: it has to exchange keys again
				send(l, packet(0xc2, 0x03, 1));
			}
		}
	}

	/** Decrypts nonce || packets in place and returns the nonce. */
	private static int open(ByteArray key, ByteArray body) {
		new AES(key).decrypt(body);
		body.position = 0;
		return body.length() < 4 ? 0 : body.readInt();
	}

	/** Sends a packet as it is, wrapped for the relay when the link goes through it. */
	protected void send(Link l, DEAPacket p) throws IOException {
		if (l.via != null) {
			DEAPacket f = new DEAPacket(0x02, 4);
			f.put(0x93, l.via);
			f.put(0x92, identity);
			f.put(0xbf, DEAProtocol.serialize(p));
			p = f;
		}
		send(p, l.address);
	}

	protected void send(DEAPacket p, SocketAddress to) throws IOException {
		ByteArray b = DEAProtocol.serialize(p);
		socket.send(new DatagramPacket(b.bytes, b.length(), to));
	}

	/** Sends a packet to a client in an envelope encrypted with the link's key. */
	protected void reply(Link l, DEAPacket p) throws IOException {
		int nonce = Util.rndInt();
		ByteArray body = new ByteArray();
		body.writeInt(nonce);
		body.writeBytes(DEAProtocol.serialize(p));
		new AES(l.key).encrypt(body);
		ByteArray data = new ByteArray();
		data.writeInt(nonce);
		data.writeBytes(body);
		DEAPacket e = new DEAPacket((p.type & 0xc0) == 0xc0 ? 0x02 : (p.type & 0xc0) | 0x02, 0);
		e.put(0xbe, data);
		send(l, e);
	}

	protected static DEAPacket packet(int type, Object... attributes) {
		DEAPacket p = new DEAPacket(type, 0);
		for (int i = 0; i < attributes.length; i += 2) {
			p.put((Integer) attributes[i], attributes[i + 1]);
		}
		return p;
	}
}
