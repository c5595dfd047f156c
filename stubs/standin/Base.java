/*
 * Stand-in for the home-automation base, for runs and tests on loopback. It answers the search
 * (also on a wildcard socket that several stand-ins share, so one broadcast to 127.255.255.255
 * finds them all), pairs clients by PIN, keeps a state map with the history of its values,
 * applies commands, serves the files of a folder in chunks (and tells when one changed) and
 * forwards a camera's MJPEG stream. Clients reach it straight or through the relay stand-in. Run
 * by hand with main (see there).
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAPacket;
import pl.ixmevan.dea.DEAProtocol;

public class Base extends Peer {

	private static final int CHUNK = 8000;

	public final String pin;
	public final Path folder;
	/** Whether it answers the search sent to every base; a search sent to its own address is always answered. */
	public volatile boolean lan = true;
	/** Whether it has a free licence for a new client; without one it refuses a right PIN (error 2). */
	public volatile boolean licences = true;
	/** The commands received, as "channel=payload" (only the payload when there is no channel). */
	public final List<String> commands = new CopyOnWriteArrayList<>();
	/** Pairings (hex) and device tokens by client identity (hex). */
	public final Map<String, String> pairings = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
	private final Map<String, String> state = new LinkedHashMap<>();
	private final Map<String, List<int[]>> history = new HashMap<>();
	private final DatagramSocket wildcard;

	public Base(String host, int port, String pin, File folder) throws IOException {
		super(host, port);
		this.pin = pin;
		this.folder = folder.toPath().toAbsolutePath().normalize();
		wildcard = bind(new InetSocketAddress(port));
		listen(wildcard, true);
	}

	public String id() {
		return identity.toHex();
	}

	@Override
	public void close() {
		wildcard.close();
		super.close();
	}

	@Override
	protected void broadcast(DEAPacket p, SocketAddress from) throws IOException {
		if (lan && p.type == 0x43) {
			plain(p, from);
		}
	}

	@Override
	protected void plain(DEAPacket p, SocketAddress from) throws IOException {
		if (p.type == 0x43) {
			send(packet(0x83, 0x90, identity, 0xd0, "Base " + host, 0xd2, "SN-" + id().substring(0, 8), 0xe1, "1.0"), from);
		} else if (p.type == 0x40) {
			send(packet(0x80), from);
		}
	}

	@Override
	protected void relayed(DEAPacket p, SocketAddress from) throws IOException {
		receive(DEAProtocol.deserialize(p.getByteArray(0xbf)), from, p.getByteArray(0x92));
	}

	@Override
	protected void request(Link l, DEAPacket p) throws IOException {
		String client = l.client.toHex();
		switch (p.type) {
		case 0x40:
			reply(l, packet(0x80, 0x90, identity));
			break;
		case 0x51: // register by PIN
			if (pin.equals(p.getString(0xff)) && !licences) {
				reply(l, packet(0xd1, 0x03, 2));
			} else if (pin.equals(p.getString(0xff))) {
				pairings.computeIfAbsent(client, c -> randomHex());
				paired(l, 0x91);
			} else {
				reply(l, packet(0xd1, 0x03, 1));
			}
			break;
		case 0x53: // pair with a stored pairing
			ByteArray pairing = p.getByteArray(0x91);
			if (pairing != null && pairing.toHex().equals(pairings.get(client))) {
				paired(l, 0x93);
			} else {
				reply(l, packet(0xd3, 0x03, 3));
			}
			break;
		case 0x61:
			l.notify = 1;
			for (Map.Entry<String, String> e : state.entrySet()) {
				reply(l, packet(0xa1, 0xe2, e.getKey(), 0xff, e.getValue()));
			}
			break;
		case 0x60:
			if ("REM.unpair".equals(p.getString(0xe2))) {
				pairings.remove(client);
				l.paired = false;
				break;
			}
			if (p.getSeq() != null) {
				reply(l, packet(0xa0, 0x01, p.getSeq()));
			}
			commands.add((p.getString(0xe2) == null ? "" : p.getString(0xe2) + "=") + p.getString(0xff));
			if (p.getString(0xe2) != null && p.getString(0xff) != null) {
				command(p.getString(0xe2), p.getString(0xff));
			}
			break;
		case 0x62:
			resource(l, p);
			break;
		case 0x63:
			String url = p.getString(0xe4);
			if (url != null && l.streams.add(url)) {
				new Thread(() -> stream(l, url), "stream " + url).start();
			}
			break;
		case 0xe3:
			l.streams.remove(p.getString(0xe4));
			break;
		case 0x65:
			ByteArray token = p.getByteArray(0xbf);
			tokens.put(client, token == null ? "" : new String(token.bytes, 0, token.length()));
			reply(l, packet(0xa5));
			break;
		default:
		}
	}

	private void paired(Link l, int type) throws IOException {
		l.paired = true;
		reply(l, packet(type, 0x91, ByteArray.fromHex(pairings.get(l.client.toHex()))));
	}

	/** Applies a command as the demo connection does: on, off and toggle give 100 or 0, stop is ignored. */
	public synchronized void command(String channel, String command) throws IOException {
		if ("stop".equals(command)) {
			return;
		}
		if (command.startsWith("off")) {
			command = "0";
		} else if (command.startsWith("on")) {
			command = "100";
		} else if (command.startsWith("toggle")) {
			command = "0".equals(state.getOrDefault(channel, "0")) ? "100" : "0";
		}
		set(channel, command);
	}

	/** Sets a value, keeps a numeric one in the channel's history and notifies the paired clients. */
	public synchronized void set(String channel, String value) throws IOException {
		state.put(channel, value);
		try {
			int[] item = { (int) (System.currentTimeMillis() / 1000), (int) Math.round(Double.parseDouble(value)) };
			history.computeIfAbsent(channel, c -> new ArrayList<>()).add(item);
		} catch (NumberFormatException e) {
			// only numbers have a history
		}
		for (Link l : links.values()) {
			if (l.paired) {
				reply(l, packet(0x21, 0xe2, channel, 0xff, value, 0x01, l.notify++));
			}
		}
	}

	/** Sends C.REMOTE.message to the paired clients. */
	public synchronized void message(String text) throws IOException {
		for (Link l : links.values()) {
			if (l.paired) {
				reply(l, packet(0x60, 0xe2, "C.REMOTE.message", 0xe7, text));
			}
		}
	}

	/** Tells the paired clients that they are unpaired, and forgets their pairings. */
	public synchronized void unpair() throws IOException {
		for (Link l : links.values()) {
			if (l.paired) {
				l.paired = false;
				pairings.remove(l.client.toHex());
				reply(l, packet(0x60, 0xe2, "REM.unpair"));
			}
		}
	}

	/** Tells the paired clients that a file of its folder changed, so they load it again. */
	public synchronized void changed(String path) throws IOException {
		for (Link l : links.values()) {
			if (l.paired) {
				reply(l, packet(0x22, 0xe3, path));
			}
		}
	}

	private void resource(Link l, DEAPacket p) throws IOException {
		Integer key = p.getSeq();
		byte[] body;
		int time = (int) (System.currentTimeMillis() / 1000);
		if ("history".equals(p.getString(0xe8))) {
			body = history(p.getString(0xe2));
		} else {
			Path file = folder.resolve(String.valueOf(p.getString(0xe3))).normalize();
			if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
				reply(l, packet(0xe2, 0x01, key, 0x03, 404));
				return;
			}
			time = (int) (Files.getLastModifiedTime(file).toMillis() / 1000);
			Integer cached = (Integer) p.get(0x02);
			if (cached != null && time <= cached) {
				reply(l, packet(0xa2, 0x01, key, 0x03, 302));
				return;
			}
			body = Files.readAllBytes(file);
		}
		for (int offset = 0; offset == 0 || offset < body.length; offset += CHUNK) {
			DEAPacket c = packet(0xa2, 0x01, key, 0x06, offset, 0x02, time,
					0xbf, new ByteArray(body, offset, Math.min(CHUNK, body.length - offset)));
			if (offset == 0) {
				c.put(0x05, body.length);
			}
			reply(l, c);
		}
	}

	/** Channel name, 0, base time, count << 2, then per value the seconds since the one before and the raw value. */
	private byte[] history(String channel) {
		List<int[]> items = history.getOrDefault(channel, new ArrayList<>());
		ByteArray b = new ByteArray();
		b.writeUTFBytes(channel);
		b.writeByte(0);
		int time = items.isEmpty() ? 0 : items.get(0)[0];
		b.writeInt(time);
		b.writeShort(items.size() << 2);
		for (int[] item : items) {
			b.writeShort(item[0] - time);
			b.writeShort(item[1]);
			time = item[0];
		}
		return new ByteArray(b.bytes, 0, b.length()).bytes;
	}

	/**
	 * Forwards the bytes of an MJPEG stream fetched over HTTP until the client stops it; while the
	 * camera cannot be reached it tries again every 200 ms.
	 */
	private void stream(Link l, String url) {
		while (l.streams.contains(url) && !socket.isClosed()) {
			try (InputStream in = new URL(url).openStream()) {
				byte[] buffer = new byte[CHUNK];
				int n;
				while (l.streams.contains(url) && (n = in.read(buffer)) > 0) {
					reply(l, packet(0xa3, 0xe4, url, 0xbf, new ByteArray(buffer, 0, n)));
				}
			} catch (IOException e) {
				System.err.println("stream " + url + ": " + e);
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
		l.streams.remove(url);
	}

	private static String randomHex() {
		ByteArray b = new ByteArray(16);
		b.rnd();
		return b.toHex();
	}

	/**
	 * Runs a base until it is stopped: [host [port [pin [folder]]]] [--relay host] [--no-lan];
	 * defaults 127.0.0.1 44544 1234 src/main/assets. --relay also runs the relay stand-in on that
	 * host; --no-lan leaves the search sent to every base unanswered. Lines on stdin: "set CHANNEL
	 * VALUE", "message TEXT", "unpair", "changed PATH".
	 */
	public static void main(String[] args) throws Exception {
		List<String> a = new ArrayList<>(List.of(args));
		int i = a.indexOf("--relay");
		String relay = i < 0 ? null : a.remove(i + 1);
		boolean lan = !a.remove("--no-lan");
		a.remove("--relay");
		Base base = new Base(a.size() > 0 ? a.get(0) : "127.0.0.1", a.size() > 1 ? Integer.parseInt(a.get(1)) : 44544,
				a.size() > 2 ? a.get(2) : "1234", new File(a.size() > 3 ? a.get(3) : "src/main/assets"));
		base.lan = lan;
		if (relay != null) {
			new Relay(relay, base.port, base);
		}
		System.out.println("Base " + base.id() + " on " + base.host + ":" + base.port + (relay != null ? ", relay on " + relay : ""));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split(" ", 3);
			if (w[0].equals("set") && w.length == 3) {
				base.set(w[1], w[2]);
			} else if (w[0].equals("message") && w.length > 1) {
				base.message(line.trim().substring(8));
			} else if (w[0].equals("unpair")) {
				base.unpair();
			} else if (w[0].equals("changed") && w.length > 1) {
				base.changed(w[1]);
			}
		}
		Thread.currentThread().join();
	}
}
