package pl.ixmevan.dea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.ixmevan.dea.client.DEAClient;
import pl.ixmevan.dea.client.DEAClientConnectionManager;
import pl.ixmevan.dea.client.DEAClientConnectionState;
import pl.ixmevan.dea.client.DEAConnectionType;
import pl.ixmevan.dea.client.DEANodeStatusEvent;
import pl.ixmevan.dea.resource.DEAHistoryResource;
import pl.ixmevan.dea.resource.DEAResource;
import pl.ixmevan.dea.resource.DEAResourceProvider;
import pl.ixmevan.dea.search.DEASearchProvider;
import pl.ixmevan.dea.session.DEASession;
import pl.ixmevan.util.FileRegistry;
import pl.ixmevan.util.FileResourceCache;
import standin.Base;
import standin.Relay;

/**
 * The DEA layer as a plain-Java caller uses it (DEAClient, FileRegistry, FileResourceCache), against
 * the base and relay stand-ins on loopback.
 */
public class DEAClientTest {

	static {
		// the search reaches every stand-in through the loopback broadcast address
		System.setProperty("dea.search", System.getProperty("dea.search", "127.255.255.255:44544"));
		// These are set in a static initializer so they are in place before client classes that
		// read them are initialized in this JVM. A value already given with -D takes precedence.
		System.setProperty("dea.server", System.getProperty("dea.server", "127.0.0.2:44544"));
	}

	/**
	 * The PIN the base is created with; pairsByPinAndReconnectsWithout also tries a wrong one
	 * first.
	 */
	private static final String PIN = "1234";
	private static File folder;
	private static Base base;
	private static byte[] big = new byte[20000];

	private File dir;
	private FileRegistry registry;
	private DEAClient client;
	private final List<DEANodeStatusEvent> events = new ArrayList<>();

	@BeforeClass
	public static void startBase() throws Exception {
		// no packet may leave this machine (set -Ddea.search and -Ddea.server when a test before loads DEAProtocol)
		assertTrue(DEAProtocol.DEA_SERVER.getHost().startsWith("127.") && DEASearchProvider.SEARCH_ADDRESS.getHost().startsWith("127."));
		folder = Files.createTempDirectory("base").toFile();
		// The fixed seed makes the file the same on every run; its content is later compared byte
		// for byte.
		new Random(1).nextBytes(big);
		Files.write(new File(folder, "big.bin").toPath(), big);
		base = new Base("127.0.0.1", 44544, PIN, folder);
		// Removes the base's cached resources from earlier runs, so the first load in
		// loadsFilesAndHistory is not answered from an old cache.
		FileUtils.deleteDirectory(new File(".resourceCache", base.id()));
	}

	@AfterClass
	public static void stopBase() throws Exception {
		base.close();
		FileUtils.deleteDirectory(folder);
		FileUtils.deleteDirectory(new File(".resourceCache", base.id()));
		new File(".resourceCache").delete(); // when empty
	}

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("client").toFile();
	}

	@After
	public void tearDown() throws Exception {
		// client is still null when a test fails before start; after restart it holds the newest
		// client.
		if (client != null) {
			client.destroy();
		}
		FileUtils.deleteDirectory(dir);
	}

	/** Starts a client on the registry in dir, as a plain-Java program does. */
	private DEAClient start() {
		registry = new FileRegistry(dir);
		client = new DEAClient(registry, registry, null);
		client.dea.resource.cache = new FileResourceCache();
		// Events from a previous client are cleared. await matches any recorded event, so stale
		// ones would satisfy a wait at once after restart.
		synchronized (events) {
			events.clear();
		}
		// The listener is added before init so events raised as soon as the client starts are
		// recorded. The list is guarded because client threads add to it while the test thread
		// reads it.
		client.addEventListener(null, e -> {
			synchronized (events) {
				events.add(e);
			}
		});
		client.init();
		return client;
	}

	private void restart() {
		client.destroy();
		start();
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each 20 ms sleep, and the assertion fails once 15 s have
		// passed without it holding.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private DEAClientConnectionManager await(String id, DEAClientConnectionState state, DEAConnectionType type) throws InterruptedException {
		await(id + " " + state + " " + type, () -> {
			synchronized (events) {
				// This matches any event seen so far, not only the latest, so a state passed
				// through earlier still counts. A null type accepts any connection type.
				return events.stream().anyMatch(e -> e.type.equals(id) && e.state == state && (type == null || e.connType == type));
			}
		});
		return client.getConnectionManager(id);
	}

	private DEAClientConnectionManager pair() throws InterruptedException {
		start();
		// Discovery over the loopback search shows the base as LOCAL and unpaired. connect and
		// register with the PIN then bring it to PAIRED.
		DEAClientConnectionManager node = await(base.id(), DEAClientConnectionState.ONLINE_NEEDS_PAIRING, DEAConnectionType.LOCAL);
		node.connect();
		await(base.id(), DEAClientConnectionState.CONNECTED_NEEDS_PAIRING, null);
		node.register(PIN);
		return await(base.id(), DEAClientConnectionState.PAIRED, DEAConnectionType.LOCAL);
	}

	private static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
		// A null from poll means nothing arrived in 15 s, and the test fails.
		T t = queue.poll(15, TimeUnit.SECONDS);
		assertTrue("nothing loaded", t != null);
		return t;
	}

	private static BooleanSupplier state(DEAClientConnectionManager node, String key, String value) {
		List<String> values = new ArrayList<>();
		// The listener is added when state is called, so only values arriving afterwards count.
		// That is why tests build the supplier before sending a command or setting a base value.
		node.addEventListener(key, e -> {
			synchronized (values) {
				values.add(e.value);
			}
		});
		return () -> {
			synchronized (values) {
				return values.contains(value);
			}
		};
	}

	@Test
	public void searchFindsEveryBase() throws Exception {
		// A second base on another loopback address, sharing the port and folder, is reached
		// through the same loopback broadcast search.
		Base second = new Base("127.0.0.3", 44544, PIN, folder);
		try {
			start();
			await(base.id(), DEAClientConnectionState.ONLINE_NEEDS_PAIRING, DEAConnectionType.LOCAL);
			await(second.id(), DEAClientConnectionState.ONLINE_NEEDS_PAIRING, DEAConnectionType.LOCAL);
			assertEquals("Base 127.0.0.3", registry.loadNode(second.id()).name);
		} finally {
			second.close();
		}
	}

	@Test
	public void baseAddedByIpIsDirect() throws Exception {
		// lan is turned off here and restored in finally, because the base is shared by every
		// test. Waiting for DIRECT shows the node came through the address given to
		// addDirectConnection.
		base.lan = false;
		try {
			start().addDirectConnection(null, "127.0.0.1");
			await(base.id(), DEAClientConnectionState.ONLINE_NEEDS_PAIRING, DEAConnectionType.DIRECT);
			assertEquals("127.0.0.1", registry.loadNode(base.id()).directHost);
		} finally {
			base.lan = true;
		}
	}

	@Test
	public void pairsByPinAndReconnectsWithout() throws Exception {
		start();
		DEAClientConnectionManager node = await(base.id(), DEAClientConnectionState.ONLINE_NEEDS_PAIRING, DEAConnectionType.LOCAL);
		node.connect();
		await(base.id(), DEAClientConnectionState.CONNECTED_NEEDS_PAIRING, null);
		node.register("9999");
		await(base.id(), DEAClientConnectionState.REGISTER_FAILED_WRONG_PIN, null);
		node.register(PIN);
		await(base.id(), DEAClientConnectionState.PAIRED, DEAConnectionType.LOCAL);
		// The pairing the base holds under this client's public identity must equal the one the
		// registry saved for the node.
		assertEquals(base.pairings.get(registry.public_identity().toHex()), registry.loadNode(base.id()).pair);

		restart();
		// After restart the stored pairing makes the node ONLINE rather than ONLINE_NEEDS_PAIRING,
		// and connect reaches PAIRED without a PIN.
		await(base.id(), DEAClientConnectionState.ONLINE, DEAConnectionType.LOCAL).connect();
		await(base.id(), DEAClientConnectionState.PAIRED, DEAConnectionType.LOCAL);
	}

	@Test
	public void reconnectsAfterTheSessionDrops() throws Exception {
		DEAClientConnectionManager node = pair();
		client.dea.connector.stop(); // every session is DISCONNECTED
		await(base.id(), DEAClientConnectionState.DISCONNECTED, null);
		client.dea.connector.start();
		synchronized (events) {
			events.clear();
		}
		node.connect();
		await(base.id(), DEAClientConnectionState.PAIRED, DEAConnectionType.LOCAL);
	}

	@Test
	public void unansweredPacketIsResentFourTimesThenDropped() throws Exception {
		start();
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// The session points at a plain socket that never answers, so every send and resend of
			// the command arrives there.
			DEASession session = new DEASession(new DEAConnection("127.0.0.1", peer.getLocalPort(), false));
			session.key = new ByteArray(16);
			DEAPacket command = new DEAPacket(0x60, 0);
			command.setSeq(9);
			session.sender.send(command);
			int received = 0;
			peer.setSoTimeout(8000); // resends come 2.5 s apart, later when the machine stalls a thread
			try {
				for (;;) {
					peer.receive(new DatagramPacket(new byte[1024], 1024));
					received++;
				}
			} catch (SocketTimeoutException e) {
				session.sender.cancel();
			}
			// The count is the first send plus four resends. The loop ends when 8 s pass with
			// nothing received, and the sender is then cancelled.
			assertEquals(5, received);
		}
	}

	@Test
	public void followsStateAndCommands() throws Exception {
		// The value is set before pairing, so the state refreshed after pairing must already carry
		// it.
		base.set("LCN.output.0.1.1", "40");
		DEAClientConnectionManager node = pair();
		await("refreshed state", () -> "40".equals(node.getState("LCN.output.0.1.1")));
		// Both suppliers are built before the commands, so each command's result is observed when
		// it arrives.
		BooleanSupplier on = state(node, "LCN.output.0.1.1", "100"), off = state(node, "LCN.output.0.1.1", "0");
		node.command("LCN.output.0.1.1", "on;ramp:1");
		await("command applied", on);
		node.command("LCN.output.0.1.1", "toggle");
		await("toggle applied", off);
		BooleanSupplier notified = state(node, "LCN.value.0.1.t", "1215");
		base.set("LCN.value.0.1.t", "1215");
		await("notified", notified);
	}

	@Test
	public void loadsFilesAndHistory() throws Exception {
		DEAClientConnectionManager node = pair();
		BlockingQueue<DEAResource> files = new LinkedBlockingQueue<>();
		node.getResource("big.bin", (name, r) -> files.add(r));
		DEAResource r = take(files);
		// Only the first r.length bytes of the content buffer are compared with the file.
		assertArrayEquals(big, new ByteArray(r.content.bytes, 0, r.length).bytes);
		node.getResource("big.bin", (name, c) -> files.add(c));
		r = take(files);
		// The second request for the same file is answered NOT_MODIFIED, and the content still
		// matches, now served from the cache.
		assertEquals(DEAResourceProvider.CODE_NOT_MODIFIED, r.code);
		assertArrayEquals(big, new ByteArray(r.content.bytes, 0, r.length).bytes);

		node.getResource("missing.xml", (name, m) -> files.add(m));
		r = take(files);
		assertEquals(DEAResourceProvider.CODE_NOT_FOUND, r.code);
		assertNull(r.content);

		base.set("LCN.value.0.2.t", "1200");
		base.set("LCN.value.0.2.t", "1215");
		BlockingQueue<DEAHistoryResource> history = new LinkedBlockingQueue<>();
		node.getHistory("LCN.value.0.2.t", (name, h) -> history.add(h));
		DEAHistoryResource h = take(history);
		assertTrue(h.isValid());
		// The two values set above give two history items, in the order they were set.
		assertEquals(2, h.getItems().size());
		assertEquals(20.0f, h.getItems().get(0).getTemperature(), 0.01f);
		assertEquals(21.5f, h.getItems().get(1).getTemperature(), 0.01f);
	}

	@Test
	public void forgetUnpairs() throws Exception {
		DEAClientConnectionManager node = pair();
		String me = registry.public_identity().toHex();
		assertTrue(base.pairings.get(me) != null);
		// resetNodeState makes the node DELETED locally, and the base then drops this client's
		// pairing, which the second wait checks.
		node.resetNodeState();
		await(base.id(), DEAClientConnectionState.DELETED, null);
		await("unpaired at the base", () -> base.pairings.get(me) == null);
	}

	@Test
	public void reachesBaseThroughRelay() throws Exception {
		pair();
		base.lan = false;
		// The relay listens on the dea.server address. With lan off it is the only route to the
		// base, so the node is awaited as SERVER.
		Relay relay = new Relay("127.0.0.2", 44544, base);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// Output is captured only across the restart and the wait, to check that the relay
			// session's key never appears in what the client prints.
			System.setOut(new PrintStream(printed, true));
			restart();
			DEAClientConnectionManager node = await(base.id(), DEAClientConnectionState.ONLINE, DEAConnectionType.SERVER);
			System.setOut(out);
			assertTrue("the relay's session key is printed", !printed.toString().contains(client.dea.server.findConnectedServers().get(0).key.toHex()));
			node.connect();
			await(base.id(), DEAClientConnectionState.PAIRED, DEAConnectionType.SERVER);
			BooleanSupplier on = state(node, "LCN.relay.0.1.1", "100");
			node.command("LCN.relay.0.1.1", "on");
			await("command through the relay", on);
		} finally {
			// Output, the base's lan flag and the relay are restored even when an assertion fails,
			// since later tests share the base.
			System.setOut(out);
			base.lan = true;
			relay.close();
		}
	}
}
