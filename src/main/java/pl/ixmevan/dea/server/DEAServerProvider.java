/*
 * Keeps encrypted sessions with DEA servers over the shared connector. Starting the connector
 * calls connect, which sends a curve25519 public key as function 65; the 129 reply sets the
 * session key and a hello (64) follows. Envelopes arriving as 2, 66 or 130 are AES-decrypted, and
 * their inner packets go by hex type to a second dispatcher. There the hello reply (128) confirms
 * the server and fires CONNECTED, which starts a 60-second hello ping and sends a check (82) for
 * each paired node; a check reply (146) that names an address fires FOUND. An envelope error (194)
 * drops the key and restarts the exchange.
 */
package pl.ixmevan.dea.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAAddress;
import pl.ixmevan.dea.DEAConnection;
import pl.ixmevan.dea.DEAConnector;
import pl.ixmevan.dea.DEAConnectorEvent;
import pl.ixmevan.dea.DEAManager;
import pl.ixmevan.dea.DEAPacket;
import pl.ixmevan.dea.DEAPacketEvent;
import pl.ixmevan.dea.DEAProtocol;
import pl.ixmevan.dea.Util;
import pl.ixmevan.dea.client.NodeDetails;
import pl.ixmevan.dea.client.NodeRegistry;
import pl.ixmevan.dea.crypto.AES;
import pl.ixmevan.events.EventDispatcher;
import pl.ixmevan.events.EventListener;

public class DEAServerProvider extends EventDispatcher<DEAServerEvent> {

    private static final Logger protocolLog = DEAProtocol.log;
    /**
     * Seconds between hello pings, and also the delay before the first ping.
     */
    private static final long SERVER_PING_PERIOD = 60L;

    private ScheduledExecutorService worker;
    private DEAManager dea;
    /**
     * Copy-on-write, so handler and ping loops iterate a snapshot and a concurrent connect or
     * clear does not throw ConcurrentModificationException.
     */
    private List<DEAServer> servers = new CopyOnWriteArrayList<>();
    /**
     * Receives the packets decrypted from envelopes; addHandler registers here, unlike the
     * connector handlers, which see raw packets.
     */
    private EventDispatcher<DEAPacketEvent> dispatcher = new EventDispatcher<>();
    /**
     * Loaded from the registry by connect; while public_identity is null, send leaves the identity
     * out of envelopes.
     */
    private ByteArray public_identity, secret_identity;

    public boolean active = true;

    public DEAServerProvider(DEAManager dea)
    {
        this.dea = dea;
        DEAConnector connector = dea.connector;
        // Connector listeners react to lifecycle and raw traffic; 128 and 146 go on the internal
        // dispatcher because they arrive only inside decrypted envelopes.
        connector.addEventListener("started", onStarted);
        connector.addEventListener("stopped", onStopped);
        connector.addEventListener("fail", onFailure);
        connector.addHandler(129, onTransientReply);
        connector.addHandler(2, onEnvelopePacket);
        connector.addHandler(66, onEnvelopePacket);
        connector.addHandler(130, onEnvelopePacket);
        connector.addHandler(194, onEnvelopeError);
        addHandler(128, onHelloReply);
        addHandler(146, onCheckReply);
        addEventListener(DEAServerEvent.CONNECTED, onServerConnected);
    }

    /**
     * Linear scan that returns the first server whose node equals the address, or null; if connect
     * ran twice for one host, only the first entry is ever found.
     */
    public DEAServer findServer(DEAAddress address)
    {
        for (DEAServer server : servers) {
            if (server.node.equals(address)) return server;
        }
        return null;
    }

    /**
     * Returns a new list of the servers flagged connected, so callers may loop while the server
     * list changes.
     */
    public ArrayList<DEAServer> findConnectedServers()
    {
        ArrayList<DEAServer> result = new ArrayList<>();
        for (DEAServer server : servers) {
            if (server.connected) result.add(server);
        }
        return result;
    }

    public void addHandler(int function, EventListener<DEAPacketEvent> handler)
    {
        // Keys are the function in lowercase hex, e.g. 128 becomes "80", matching how
        // onEnvelopePacket names its events from packet.type.
        dispatcher.addEventListener(Integer.toString(function, 16), handler);
    }

    public void removeHandler(int function, EventListener<DEAPacketEvent> handler)
    {
        dispatcher.removeEventListener(Integer.toString(function, 16), handler);
    }

    private void reconnectInternal(DEAServer server)
    {
        // Periodic hello: the same 64 packet that follows key exchange, encrypted with the current
        // key; a confirmed server's reply only clears this timer.
        DEAPacket packet = new DEAPacket(64, 0);
        packet.put(DEAProtocol.A_IDENTITY, secret_identity);
        sendWithTimeout(packet, server, 1000);
    }

    private void connectInternal(DEAServer server)
    {
        System.err.println("ServerProvider.connectInternal");

        // The key is non-null but empty until createKey runs on the 129 reply; send skips only
        // servers whose key is null.
        server.key = new ByteArray();
        // Replaces the key pair shared by every DEAServer instance.
        server.initKey();
        DEAPacket packet = new DEAPacket(65, 0);
        packet.put(DEAProtocol.A_DATA, DEAServer.ecc_public);
        packet.put(DEAProtocol.A_ALGORITHM, "curve25519");
        // Goes through the connector directly rather than send because no session key exists yet;
        // onTransientReply handles the answer.
        dea.connector.sendWithTimeout(packet, server.node, null, 500);
    }

    public void connect(String host)
    {
        // Identities are fetched only by the first connect that finds a registry.
        if (this.public_identity == null && dea.registry != null) {
            this.public_identity = dea.registry.public_identity();
            this.secret_identity = dea.registry.secret_identity();
        }

        DEAConnection node = new DEAConnection(host, DEAProtocol.DEA_SERVER.getPort(), false);
        DEAServer server = new DEAServer(node);
        // Added before the exchange so that findServer can match this node's 129 reply.
        servers.add(server);

        connectInternal(server);
        dumpServers();
        // Marked connected as soon as the request is sent, before any reply; confirmed tracks the
        // completed hello.
        server.connected = true;
    }

    /**
     * Asks the server about a paired identity; onCheckReply handles the 146 reply.
     */
    public void check(ByteArray identity, DEAServer server)
    {
        DEAPacket packet = new DEAPacket(82, 0);
        packet.put(DEAProtocol.A_PAIRING, identity);
        packet.put(DEAProtocol.A_IDENTITY, secret_identity);
        packet.put(DEAProtocol.A_TYPE, dea.registry.type());
        sendWithTimeout(packet, server, 500);
    }

    private void dumpServers()
    {
        System.out.println("###################### servers:");
        for (DEAServer server : servers) System.out.println("- "+server);
    }

    public void clearTimeout(DEAServer server, DEAPacket packet)
    {
        // The timer is keyed by node and function, so this cancels it only when the reply carries
        // the same function as the request.
        dea.timeout.clearTimeout(server.node, packet.getFunction());
    }

    /**
     * Sends at once, then registers with dea.timeout a runnable that resends the same packet to
     * the same server, plus an empty second runnable.
     */
    public void sendWithTimeout(final DEAPacket packet, final DEAServer server,
                                int timeout)
    {
        send(packet, server);

        dea.timeout.setTimeout(server.node, packet.getFunction(), new Runnable(){
            @Override
            public void run() {
                send(packet, server);
            }
        }, new Runnable(){
            @Override
            public void run() {
            }
        }, timeout);
    }

    public void send(DEAPacket packet, DEAServer server)
    {
        // A null server throws an Error, while a null key drops the packet silently; this is how
        // sending pauses between an envelope error and the next key.
        if (server == null) throw new Error("No valid server");
        if (server.key == null) return;

        ByteArray nonce = new ByteArray(16);
        nonce.rnd();
        packet.put(DEAProtocol.A_SALT, nonce);

        ByteArray internal = new ByteArray();
        ByteArray external = new ByteArray();

        // Envelope: plain nonce followed by the AES-encrypted nonce and packet
        int envelopeNonce = Util.rndInt();
        internal.writeInt(envelopeNonce);
        internal.writeBytes(DEAProtocol.serialize(packet));

        // Encrypts in place, so internal now holds the ciphertext of nonce plus packet; the plain
        // copy of the nonce in external lets the receiver test the key.
        new AES(server.key).encrypt(internal);

        external.writeInt(envelopeNonce);
        external.writeBytes(internal);

        DEAProtocol.log("SRV", packet, server.node, false, true, false);

        // Keeps the top two bits of the inner type and sets function 2, since & binds before |;
        // e.g. check 82 (0x52) gives 0x40 | 2 = 66, and hello 64 also gives 66.
        DEAPacket envelope = new DEAPacket(packet.type & 0xc0 | 2, 0);
        if (this.public_identity != null)
            envelope.put(DEAProtocol.A_IDENTITY, this.public_identity);
        envelope.put(DEAProtocol.A_ENCRYPTED, external);

        dea.connector.send(envelope, server.node);
    }

    /**
     * Routes a packet to a peer via the DEA_SERVER address: the serialized packet goes as A_DATA
     * in a type 2 envelope flagged PF_ROUTE, and onEnvelopePacket ignores such envelopes.
     */
    public void sendViaServer(DEAPacket packet, DEAConnection peer)
    {
        if (servers.size()==0) {
            protocolLog.severe("sendViaServer: No valid server");
            return;
        }
        // Only the first registered server's key is checked, even though the envelope is sent to
        // DEAProtocol.DEA_SERVER.
        if (servers.iterator().next().key == null) return;

        ByteArray nonce = new ByteArray(16);
        nonce.rnd();
        packet.put(DEAProtocol.A_SALT, nonce);

        DEAProtocol.log("SRV", packet, DEAProtocol.DEA_SERVER, false, true, true);

        DEAPacket envelope = new DEAPacket(2, DEAProtocol.PF_ROUTE);
        envelope.put(DEAProtocol.A_DESTINATION, peer.public_identity);
        envelope.put(DEAProtocol.A_SOURCE, dea.registry.public_identity());
        envelope.put(DEAProtocol.A_DATA, DEAProtocol.serialize(packet));

        dea.connector.send(envelope, DEAProtocol.DEA_SERVER);
    }

    private EventListener<DEAPacketEvent> onCheckReply = new
    EventListener<DEAPacketEvent>(){ public void onEvent(DEAPacketEvent e) {
        DEAServer server = e.server;
        if (server == null) return;
        String id = e.packet.getString(DEAProtocol.A_ADDRESS);
        ByteArray peerId = e.packet.getByteArray(DEAProtocol.A_IDENTITY);

        // A_ADDRESS marks a found peer, and the timer is cleared only then, so a not-found reply
        // leaves the check's timer running.
        if (id != null) {
            clearTimeout(server, e.packet);

            DEAServerEvent event = new DEAServerEvent(DEAServerEvent.FOUND);
            // The peer is addressed by its identity in hex on DEA_PORT and is recorded with the
            // registry before FOUND is dispatched.
            event.node = new DEAConnection(peerId.toHex(), DEAProtocol.DEA_PORT, true);
            event.node.public_identity = peerId;
            dea.registry.recall(event.node);
            dispatchEvent(event);
        }
        else System.err.println("Node not found");
    }};

    private EventListener<DEAPacketEvent> onHelloReply = new
    EventListener<DEAPacketEvent>(){ public void onEvent(DEAPacketEvent e) {
        DEAServer server = e.server;
        if (server == null) return;
        clearTimeout(server, e.packet);

        // Only the first reply after a key exchange confirms the server; later ping replies stop
        // after clearing the timer.
        if (!server.confirmed) {
            server.confirmed = true;
            // Stores the identity from the reply on the server's node.
            server.node.secret_identity = e.packet.getByteArray(DEAProtocol.A_IDENTITY);
            DEAServerEvent event = new DEAServerEvent(DEAServerEvent.CONNECTED);
            event.server = server;
            dispatchEvent(event);
        }
    }};

    private EventListener<DEAPacketEvent> onTransientReply = new
    EventListener<DEAPacketEvent>(){ public void onEvent(DEAPacketEvent e) {
        DEAServer server = findServer(e.address);
        if (server == null) return;
        clearTimeout(server, e.packet);

        // The first 32 bytes of A_DATA are the server's public key, which createKey uses.
        ByteArray temp = e.packet.getByteArray(DEAProtocol.A_DATA);
        ByteArray publicKey = new ByteArray();
        ByteArray unknown = new ByteArray();
        temp.readBytes(publicKey, 0, 32);
        temp.readBytes(unknown, 0, 32);

        server.createKey(publicKey);
        dumpServers();
        // With the key now set, this hello goes through send and is encrypted; onHelloReply
        // handles the answer.
        DEAPacket packet = new DEAPacket(64, 0);
        packet.put(DEAProtocol.A_IDENTITY, secret_identity);
        sendWithTimeout(packet, server, 1000);
    }};

    private EventListener<DEAPacketEvent> onEnvelopePacket = new
    EventListener<DEAPacketEvent>(){ public void onEvent(DEAPacketEvent e) {
        // Routed envelopes are left alone; only server-session envelopes are decrypted here.
        if (e.packet.flags == DEAProtocol.PF_ROUTE) return;

        DEAServer server = findServer(e.address);
        if (server == null) return;

        ByteArray temp = e.packet.getByteArray(DEAProtocol.A_ENCRYPTED);

        ByteArray header = new ByteArray();
        ByteArray data = new ByteArray();
        // The 4 plain bytes are the envelope nonce; the rest is ciphertext of the same nonce
        // followed by one or more packets.
        temp.readBytes(header, 0, 4);
        temp.readBytes(data, 0, temp.bytesAvailable());

        // A decryption exception is printed and processing goes on; the nonce comparison below
        // then decides whether the data is used.
        try {
            (new AES(server.key)).decrypt(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        data.position = 0;
        // Matching nonces show that the key is right; a mismatch drops the whole envelope.
        if (data.readUnsignedInt() != header.readUnsignedInt()) {
            System.err.println("Invalid encryption key"); return;
        }

        ByteArray container = new ByteArray();
        data.readBytes(container, 0, data.bytesAvailable());

        // One envelope can carry several packets; each is dispatched under its type in hex, with
        // the server attached for the handlers.
        while (container.bytesAvailable() > 0) {
            DEAPacket packet = DEAProtocol.deserialize(container);
            DEAPacketEvent event = new DEAPacketEvent(Integer.toString(packet.type, 16));
            event.packet = packet;
            event.address = e.address;
            event.server = server;
            DEAProtocol.log("SRV", event.packet, event.address, true, true, false);
            dispatcher.dispatchEvent(event);
        }
    }};

    private EventListener<DEAPacketEvent> onEnvelopeError = new
    EventListener<DEAPacketEvent>(){ public void onEvent(DEAPacketEvent e) {
        DEAServer server = findServer(e.address);
        if (server == null) return;
        System.err.println("ENVELOPE ERROR: "+e.packet.get(DEAProtocol.A_CODE));
        // With the key null, send drops packets until the new exchange completes.
        server.key = null;
        // DISCONNECTED is raised only for a server that had been confirmed; a new key exchange
        // then starts at once.
        if (server.confirmed) {
            DEAServerEvent event = new DEAServerEvent(DEAServerEvent.DISCONNECTED);
            event.server = server;
            dispatchEvent(event);
        }
        server.confirmed = false;
        connectInternal(server);
    }};

    private EventListener<DEAConnectorEvent> onFailure = new
    EventListener<DEAConnectorEvent>(){
        public void onEvent(DEAConnectorEvent e) {
            // Every server is flagged disconnected and gets its own DISCONNECTED event, whether
            // confirmed or not; confirmed and key are left unchanged.
            for (DEAServer server : servers) {
                DEAServerEvent event = new DEAServerEvent(DEAServerEvent.DISCONNECTED);
                server.connected = false;
                event.server = server;
                dispatchEvent(event);
            }
        }
    };

    private EventListener<DEAServerEvent> onServerConnected = new
    EventListener<DEAServerEvent>(){
        public void onEvent(DEAServerEvent e) {
            // A ping worker starts only when none is running, so repeated CONNECTED events share
            // one executor.
            if (isServerPingingWorkerShutdown()) {
                startServerPinging();
            }

            // Requires the registry to be a NodeRegistry; each node with a pairing gets a check
            // sent to the newly confirmed server.
            for (NodeDetails nd : ((NodeRegistry) dea.registry).listNodes()) {
                if (nd.pair != null) {
                    check(ByteArray.fromHex(nd.pair), e.server);
                }
            }
        }
    };

    private Runnable serverHelloRequestRunnable = new Runnable(){
        public synchronized void run() {
            // Resends the hello to every server flagged connected.
            for (DEAServer server : findConnectedServers()) {
                reconnectInternal(server);
            }
        }
    };

    private EventListener<DEAConnectorEvent> onStarted = new
    EventListener<DEAConnectorEvent>(){ public void onEvent(DEAConnectorEvent e) {
        // While active is false, starting the connector opens no server connection.
        if (active) connect(DEAProtocol.DEA_SERVER.getHost());
    }};

    private EventListener<DEAConnectorEvent> onStopped = new
    EventListener<DEAConnectorEvent>(){ public void onEvent(DEAConnectorEvent e) {
        // Forgets all servers, so a restart builds new ones through onStarted.
        servers.clear();
        stopServerPinging();
    }};

    public void startServerPinging()
    {
        // Each call creates a new executor; onServerConnected calls isServerPingingWorkerShutdown
        // first so that it does not start a second one.
        this.worker = Executors.newSingleThreadScheduledExecutor();
        worker.scheduleAtFixedRate(serverHelloRequestRunnable,
            SERVER_PING_PERIOD, SERVER_PING_PERIOD, TimeUnit.SECONDS);
    }

    public void stopServerPinging()
    {
        if (worker != null) {
            // shutdown stops further scheduled runs; clearing the field makes
            // isServerPingingWorkerShutdown report true, so the next CONNECTED restarts pinging.
            worker.shutdown();
            worker = null;
        }
    }

    public boolean isServerPingingWorkerShutdown()
    {
        // A missing worker counts as shut down.
        if (worker == null) return true;
        return worker.isShutdown();
    }

}
