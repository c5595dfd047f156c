/*
 * Tracks one node's channels (local, direct, remote, server) and turns discovery, hello replies
 * and session events into one reported state. Each handler finds its channel by address and raises
 * that channel's state. It may promote the channel to active when compareType ranks it ahead, and
 * only the active channel drives updateState, which dispatches a DEANodeStatusEvent to the client
 * when the state or active channel changes. connect() picks the best channel and starts
 * connecting; after it has been called, later discovery or hello replies reconnect by themselves.
 * Commands, resources and streams go through the active channel's session, and after pairing,
 * session state events are re-dispatched to this manager's listeners.
 */
package pl.ixmevan.dea.client;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAAddress;
import pl.ixmevan.dea.DEAConnection;
import pl.ixmevan.dea.DEAPacket;
import pl.ixmevan.dea.DEAPacketEvent;
import pl.ixmevan.dea.DEAProtocol;
import pl.ixmevan.dea.resource.DEAHistoryResource;
import pl.ixmevan.dea.resource.DEAResource;
import pl.ixmevan.dea.resource.LoaderListener;
import pl.ixmevan.dea.session.DEASession;
import pl.ixmevan.dea.session.DEASessionEvent;
import pl.ixmevan.dea.state.DEAStateEvent;
import pl.ixmevan.events.EventDispatcher;
import pl.ixmevan.events.EventListener;

public class DEAClientConnectionManager extends EventDispatcher<DEAStateEvent> implements ResourceLoader<DEAResource>, ConnectionManager {

	private static final Logger log = Logger.getLogger(DEAClientConnectionManager.class.getName());

	/**
	 * The channel whose state is reported and whose session serves commands and resources; null
	 * until one is chosen and again after a disconnect or network loss.
	 */
	private DEAClientConnection active;

	private NodeDetails details;

	/**
	 * Active channel at the last dispatched status event; together with lastState it lets
	 * updateState suppress repeated events.
	 */
	private DEAClientConnection lastActive;

	/**
	 * Set only by connect() and never cleared here; while true, a node coming online again calls
	 * connect() automatically.
	 */
	private boolean wasConnected;

	private DEAClientConnectionState state;

	private DEAClientConnectionState lastState;

	/**
	 * At most one channel per connection type; a later discovery of the same type keeps the
	 * existing channel.
	 */
	private HashMap<DEAConnectionType, DEAClientConnection> channels;

	private DEAClient client;

	private String id;

	private ResourceLoader<Object> bitmapsLoader;

	private ResourceLoader<Theme> themesLoader;
	
	/**
	 * Daemon timer that delays remote and server connects, so it does not keep the JVM alive.
	 */
	private Timer timer;

	public DEAClientConnectionManager(DEAClient client, String id) {
		this.state = DEAClientConnectionState.UNKNOWN;
		this.lastState = DEAClientConnectionState.UNKNOWN;
		this.channels = new HashMap<>();
		this.client = client;
		this.id = id;

		// Both caching loaders are given this manager as their loader.
		bitmapsLoader = new CachingDEAResourceLoader<>(this, client.bitmapFactory);
		themesLoader = new CachingDEAResourceLoader<Theme>(this, new ThemeFactory(client.bitmapFactory));


		this.timer = new Timer("timer-" + id, true);
	}


	@Override
	public DEAClientConnection getCurrentConnection() {
		return active;
	}


	private DEASession getSession() {
		// Reads the field once so the null check and the session read see the same channel.
		DEAClientConnection active = this.active;
		return active == null ? null : active.session;
	}

	private void dumpChannels() {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		// Needs details to be set, since the node name heads the line.
		formatter.format("################### Base: %s  ", details.name);
		DEAConnectionType activeType = active == null ? null : active.type;
		for (Map.Entry<DEAConnectionType, DEAClientConnection> channel : channels.entrySet()) {
			// The active channel's type gets an asterisk prefix, and each channel's state label
			// follows in brackets.
			formatter.format("  %s%s[%s]",
					(channel.getKey().equals(activeType)) ? "*" : "",
					channel.getKey(),
					channel.getValue().state);
		}
		formatter.close();
		log.finest(sb.toString());
	}

	/**
	 * Returns the channel whose connection equals the address. When several types share that
	 * address, getPriorChannel breaks the tie, and null means no match.
	 */
	private DEAClientConnection findChannel(DEAAddress conn) {
		HashMap<DEAConnectionType, DEAClientConnection> connChannels = new HashMap<DEAConnectionType, DEAClientConnection>();
		for (Map.Entry<DEAConnectionType, DEAClientConnection> channel : channels.entrySet()) {
			if (conn.equals(channel.getValue().connection)) {
				connChannels.put(channel.getKey(), channel.getValue());
			}
		}
		if (connChannels.size() == 0) {
			return null;
		} else if (connChannels.size() == 1) {
			Iterator<Map.Entry<DEAConnectionType, DEAClientConnection>> iterator = connChannels.entrySet().iterator();
			return iterator.next().getValue();
		} else {
			return getPriorChannel(connChannels);
		}
	}

	/**
	 * @param connChannels prior connection is local - direct - remote - server
	 * @return
	 */
	private DEAClientConnection getPriorChannel(HashMap<DEAConnectionType, DEAClientConnection> connChannels) {
		// Checks types in a fixed order; e.g. with REMOTE and SERVER both matching, REMOTE is
		// returned. Returns null only if the map holds none of the four types.
		DEAClientConnection channel;
		channel = connChannels.get(DEAConnectionType.LOCAL);
		if (channel != null) {
			return channel;
		}
		channel = connChannels.get(DEAConnectionType.DIRECT);
		if (channel != null) {
			return channel;
		}
		channel = connChannels.get(DEAConnectionType.REMOTE);
		if (channel != null) {
			return channel;
		}
		channel = connChannels.get(DEAConnectionType.SERVER);
		if (channel != null) {
			return channel;
		}
		return null;
	}

	/**
	 * Always records the new state, but dispatches only when the state or active channel differs
	 * from the last dispatch. A null active counts as unchanged. E.g. ONLINE twice with the same
	 * active channel sends one event.
	 */
	private void updateState(DEAClientConnectionState state) {
		this.state = state;
		if (state == lastState &&
				(active == null || active.equals(lastActive)) &&
				state != DEAClientConnectionState.REGISTER_FAILED && // send event even if state is unchanged
				state != DEAClientConnectionState.REGISTER_FAILED_WRONG_PIN &&
				state != DEAClientConnectionState.REGISTER_FAILED_NO_LICENSES) {
			return;
		}
		lastState = state;
		lastActive = active;
		client.dispatchEvent(createNodeStatusEvent());
	}

	/**
	 * Builds a status event from the current state and active type, null when no channel is
	 * active, and logs it at info.
	 */
	public DEANodeStatusEvent createNodeStatusEvent() {
		DEANodeStatusEvent evnt = new DEANodeStatusEvent(id, state, active == null ? null : active.type);
        log.info(String.format("DEANodeStatusEvent %s %s", id, evnt));
		return evnt;
	}

	private void sendConnect(final DEAClientConnection ch) {
		// Drops the request with a warning if the channel already compares at or past CONNECTING,
		// so repeated connect() calls do not start a second attempt.
		if (ch.compareTo(DEAClientConnectionState.CONNECTING) >= 0) {
			log.warning(String.format("sendConnect invalid nodeState %s", ch.state));
			return;
		}
		ch.state = DEAClientConnectionState.CONNECTING;
		// Only the active channel's progress is reported.
		if (ch.equals(active)) {
			updateState(DEAClientConnectionState.CONNECTING);
		}
		switch (ch.type) {
		case REMOTE:
		case SERVER:
            if(log.isLoggable(Level.FINEST)) dumpChannels();
            log.info("Postpone connecting via " + ch.type);
            // Remote and server connects wait 1000 ms on the timer, which gives a local or direct
            // connect the chance to cancel them first.
            timer.schedule(ch.createConnectorTask(), 1000);
			break;
		case LOCAL:
		case DIRECT:
				// A local or direct connect ends discovery and cancels every still-pending delayed
				// connect, so none of them fires after this one starts.
				client.dea.search.stopSearch();

			for (DEAClientConnection conn: channels.values()) {
				if (conn.cancelConnectorTask()) {
                    // a channel with a cancelled connector task goes back to FOUND
					conn.state = DEAClientConnectionState.FOUND;
				}
			}

            if(log.isLoggable(Level.FINEST)) dumpChannels();

            ch.connect();
			break;
		default:
			break;
		}
	}

	private void sendPair(final DEAClientConnection ch) {
		// Same guard as sendConnect, at PAIRING.
		if (ch.compareTo(DEAClientConnectionState.PAIRING) >= 0) {
			log.warning(String.format("sendPair invalid nodeState %s", ch.state));
			return;
		}
		ch.state = DEAClientConnectionState.PAIRING;
		if (ch.equals(active)) {
			updateState(DEAClientConnectionState.PAIRING);
		}
        if(log.isLoggable(Level.FINEST)) dumpChannels();

		// pair runs on its own thread, so the event handler that called this returns at once.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				client.dea.session.pair(ch.session);
			}
		});
		t.start();
	}

	void initFromDetails(NodeDetails d) {
	    // Stored details only yield a DIRECT channel, built from directHost on the standard DEA
	    // port.
	    DEAConnectionType type = DEAConnectionType.DIRECT;
		this.details = d;
		log.finest(String.format("initFromDetails  %s  %s  %s", d.name, d.directHost, type));
		if (d.directHost != null) {
			DEAConnection conn = new DEAConnection(d.directHost, DEAProtocol.DEA_PORT, false);
			conn.public_identity = ByteArray.fromHex(d.id);

			// Listeners learn the direct address before the hello goes out.
			client.nodeDetailsDispatcher.dispatchEvent(new DEANodeDetailsEvent(this, conn));

			// The channel starts UNKNOWN; a hello reply makes the manager report ONLINE or
			// ONLINE_NEEDS_PAIRING if this channel is active.
			channels.put(type, new DEAClientConnection(id, client.dea,
					conn, type, DEAClientConnectionState.UNKNOWN));

	        if(log.isLoggable(Level.FINEST)) dumpChannels();

	        sendHello(conn);
		} else {
		    client.nodeDetailsDispatcher.dispatchEvent(new DEANodeDetailsEvent(this, null));
		}
	}

	/**
	 * Announces the node with no address, as for stored details without a direct host.
	 */
	void init() {
		client.nodeDetailsDispatcher.dispatchEvent(new DEANodeDetailsEvent(this, null));
	}

	/**
	 * Called per discovery hit. It merges name, version and host into details, and persists and
	 * announces only on change. It then makes sure a channel exists for the type and, if that
	 * channel is active, reports it online.
	 */
	void onNodeFound(String id, String name, String label, String version, String sn, DEAConnection conn, DEAConnectionType connType) {
	    log.finest(String.format("onNodeFound  %s  %s  %s", name, conn.getAddress(), connType.toString()));
		boolean apply = false;
		if (details == null) {
			details = new NodeDetails(id, name, label, version, sn,
			            connType == DEAConnectionType.DIRECT ? conn.getHost() : null, null);
			apply = true;
		} else {
		    if (this.details.update(name, version, conn.getHost(), connType)) {
				apply = true;
			}
		}
		if (apply) {
			// The registry may be null, in which case details live only in memory.
			if (client.registry != null) {
				client.registry.storeNode(details);
			}
			client.nodeDetailsDispatcher.dispatchEvent(new DEANodeDetailsEvent(this, conn));
		}

		DEAClientConnection channel = channels.get(connType);
		DEAClientConnectionState connState = DEAClientConnectionState.FOUND;
		// An existing channel of this type keeps its connection and state; only a new one starts
		// in FOUND.
		if (channel == null) {
			channels.put(connType, channel = new DEAClientConnection(id, client.dea,
					conn, connType, connState));
			channel.connection = conn;
			channel.state = connState;
		}

		if (channel.compareType(active) < 0) {
			switchActive(channel);
		}

        if(log.isLoggable(Level.FINEST)) dumpChannels();

			// A node with a stored pairing is reported ONLINE, otherwise ONLINE_NEEDS_PAIRING. The
			// report happens only while the active channel compares below that state, and an
			// earlier connect() makes it reconnect.
			if (active.equals(channel)) {
				if (details.pair != null) {
					if (active.compareTo(DEAClientConnectionState.ONLINE) < 0) {
						updateState(DEAClientConnectionState.ONLINE);
						if (wasConnected) {
							connect();
						}
					}
				} else {
					if (active.compareTo(DEAClientConnectionState.ONLINE_NEEDS_PAIRING) < 0) {
						updateState(DEAClientConnectionState.ONLINE_NEEDS_PAIRING);
					}
				}
			}
	}

	/**
	 * Changes the active channel without dispatching; the next updateState reports the change.
	 */
	private void switchActive(DEAClientConnection channel) {
		this.active = channel;
		if (this.active != null) {
		    log.finest(String.format("active  %s %s@%s", details.name, this.active.state, this.active.type));
		} else {
		    log.finest("active  null");
		}

        if(log.isLoggable(Level.FINEST)) dumpChannels();
	}

	/**
	 * Relies on the reply's address matching a channel; clears the pending hello timeout, then
	 * applies the same online logic as onNodeFound.
	 */
	public void onHelloReply(DEAPacketEvent event) {
		log.finest(String.format("onHelloReply  %s", id));
		DEAClientConnection channel = findChannel(event.address);

		client.dea.timeout.clearTimeout(channel.connection, event.packet.getFunction());
		if (channel.compareType(active) < 0) {
			switchActive(channel);
		}

        if(log.isLoggable(Level.FINEST)) dumpChannels();

			if (active.equals(channel)) {
				log.finest(String.format("active  %s  %s", details.name, active.state));
				DEAClientConnectionState connState = details.pair != null ?
						DEAClientConnectionState.ONLINE :
						DEAClientConnectionState.ONLINE_NEEDS_PAIRING;
				if (active.compareTo(connState) < 0) {
					updateState(connState);
					if (wasConnected)
						connect();
				}
			}
	}

	/**
	 * Stores the session so register() can use it while the node waits for pairing.
	 */
	void onNeedsPairing(DEASessionEvent event) {
		DEAClientConnection ch = findChannel(event.session.node);
		ch.state = DEAClientConnectionState.CONNECTED_NEEDS_PAIRING;
		ch.session = event.session;
		if (ch.compareType(active) < 0) {
			switchActive(ch);
		}
		if (log.isLoggable(Level.FINEST)) {
			dumpChannels();
		}
			if (active.equals(ch)) {
				updateState(DEAClientConnectionState.CONNECTED_NEEDS_PAIRING);
			}
	}

	/**
	 * A connected active channel moves straight on to pairing; a non-active one keeps its session
	 * and waits.
	 */
	void onConnected(DEASessionEvent event) {
		DEAClientConnection ch = findChannel(event.session.node);
		ch.state = DEAClientConnectionState.CONNECTED;
		ch.session = event.session;
		if (ch.compareType(active) < 0) {
			switchActive(ch);
		}
		if (log.isLoggable(Level.FINEST)) {
			dumpChannels();
		}
			if (active.equals(ch)) {
				sendPair(ch);
			}
	}

	/**
	 * Persists the pairing string before reporting PAIRED, then forwards every later session state
	 * event to this manager's listeners.
	 */
	void onPaired(DEASessionEvent event) {
		DEAClientConnection ch = findChannel(event.session.node);
		ch.state = DEAClientConnectionState.PAIRED;
		updateNodeWithPairing(ch.id, event.session.getPairingString());
		if (ch.compareType(active) < 0) {
			switchActive(ch);
		}
        if(log.isLoggable(Level.FINEST)) dumpChannels();
			if (active.equals(ch)) {
				updateState(DEAClientConnectionState.PAIRED);
			}
			event.session.state.addEventListener(null, new EventListener<DEAStateEvent>() {
				@Override
				public void onEvent(DEAStateEvent event) {
					DEAClientConnectionManager.this.onStateEvent(event);
				}
			});
	}

    /**
     * Reported whether or not the channel is active, unlike the connect and pairing steps.
     */
    void onRegisterFailed(DEASessionEvent event) {
        DEAClientConnection ch = findChannel(event.session.node);
        ch.state = DEAClientConnectionState.REGISTER_FAILED;
        if (log.isLoggable(Level.FINEST)) {
            dumpChannels();
        }
        updateState(DEAClientConnectionState.REGISTER_FAILED);
    }

    void onRegisterFailedWrongPin(DEASessionEvent event) {
        DEAClientConnection ch = findChannel(event.session.node);
        // The channel stays PAIRED; only the manager's reported state carries the wrong-PIN
        // failure.
        ch.state = DEAClientConnectionState.PAIRED;
        if (log.isLoggable(Level.FINEST)) {
            dumpChannels();
        }
        updateState(DEAClientConnectionState.REGISTER_FAILED_WRONG_PIN);
    }

    void onRegisterFailedNoLicenses(DEASessionEvent event) {
        DEAClientConnection ch = findChannel(event.session.node);
        ch.state = DEAClientConnectionState.PAIRED;
        if (log.isLoggable(Level.FINEST)) {
            dumpChannels();
        }
        updateState(DEAClientConnectionState.REGISTER_FAILED_NO_LICENSES);
    }

    /**
     * Unlike the other session handlers it tolerates an unknown address, and it drops the active
     * channel whichever channel disconnected.
     */
    void onDisconnected(DEASessionEvent event) {
		DEAClientConnection ch = findChannel(event.session.node);
		if (ch != null) {
			// Back below CONNECTING, so the next connect() sends again.
			ch.state = DEAClientConnectionState.DISCONNECTED;
		}
		active = null;
        if(log.isLoggable(Level.FINEST)) dumpChannels();
		updateState(DEAClientConnectionState.DISCONNECTED);
	}

	public void onStateEvent(DEAStateEvent event) {
		dispatchEvent(event);
	}

	@Override
	public void connect() {
		log.info("connect");

		wasConnected = true;
		// With no active channel, the first present type in the order LOCAL, DIRECT, REMOTE,
		// SERVER becomes active; e.g. with only REMOTE and SERVER found, REMOTE is chosen.
		if (active == null) {
			switchActive(channels.get(DEAConnectionType.LOCAL));
		}
		if (active == null) {
			switchActive(channels.get(DEAConnectionType.DIRECT));
		}
		if (active == null) {
			switchActive(channels.get(DEAConnectionType.REMOTE));
		}
		if (active == null) {
			switchActive(channels.get(DEAConnectionType.SERVER));
		}
		if (active != null) {
			sendConnect(active);
		}
	}

	@Override
	public void register(String pin) {
		// Does nothing without an active session.
		DEASession session = getSession();
		if (session != null) {
			client.dea.session.register(pin, session);
		}
	}

	@Override
	public void command(final String channel, final String command) {
		DEASession session = getSession();
		if (session != null && channel != null) {
			// Strips a leading "C."; e.g. "C.light" is sent as "light", and other names pass
			// unchanged.
			String chn = channel.startsWith("C.") ? channel.substring(2) : channel;
			client.dea.command.send(chn, command, session);
		}
	}

	@Override
	public void getResource(String name, final LoaderListener<DEAResource> listener) {
		// Without an active session the listener is never called; only a warning is logged.
		if (active != null && active.session != null) {
			client.dea.resource.loadFile(name, active.session, listener, false);
		} else {
			log.warning("getResource() - no session in active connection");
		}
	}

	@Override
	public void getHistory(String channel, final LoaderListener<DEAHistoryResource> listener) {
		if (active != null && active.session != null) {
			// Wraps the raw resource as history before handing it to the caller's listener.
			client.dea.resource.loadChannelHistory(channel, active.session, new LoaderListener<DEAResource>() {
				@Override
				public void onLoaded(String resourceName, DEAResource resource) {
					DEAHistoryResource history = new DEAHistoryResource(resource);
					listener.onLoaded(resourceName, history);
				}
			});
		} else {
			log.warning("getHistory() - no session in active connection");
		}
	}

	@Override
	public void getBitmap(String iconName, LoaderListener<Object> listener) {
		bitmapsLoader.getResource(iconName, listener);
	}

	@Override
	public void getTheme(String name, LoaderListener<Theme> listener) {
		themesLoader.getResource(name, listener);
    }

	@Override
	public NodeDetails getDetails() {
		return details;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public DEAClientConnectionState getState() {
		return state;
	}

	@Override
	public String getState(String binding) {
		// Returns "0" both when there is no session and when the binding has no value, so callers
		// cannot tell these apart.
		String ret = null;
		if (active != null && active.session != null) {
			ret = active.session.state.get(binding);
		}
		return ret == null ? "0" : ret;
	}

	/**
	 * Marks every channel as disconnected and drops the active one.
	 */
	public void onNetworkDown() {
		for (DEAClientConnection channel : channels.values()) {
			channel.state = DEAClientConnectionState.DISCONNECTED;
		}
		active = null;
        if(log.isLoggable(Level.FINEST)) dumpChannels();
		updateState(DEAClientConnectionState.DISCONNECTED);
	}

	/**
	 * Re-probes every known channel's address, whatever its current state.
	 */
	public void onNetworkUp() {
		for (DEAClientConnection channel : channels.values()) {
			sendHello(channel.connection);
		}
	}

	private void sendHello(DEAAddress address) {
		// Server-routed addresses get no hello; any other address gets a packet sent with a 500
		// timeout.
		if (!address.isViaServer()) {
			DEAPacket packet = new DEAPacket(64, 0);
			client.dea.connector.sendWithTimeout(packet, address, null, 500);
		}
	}

	private void updateNodeWithPairing(String id, String pairing) {
		NodeRegistry registry = client.registry;
		// The registry may be null here, as in onNodeFound, so storing is skipped.
		if (registry != null) {
			NodeDetails node = registry.loadNode(id);
			node.pair = pairing;
			registry.storeNode(node);
		}
	}

	@Override
	public void resetNodeState() {
		if (active != null) {
			active.state = DEAClientConnectionState.DELETED;
			// Looks the session up by address rather than using active.session, so an unpair goes
			// out whenever the session layer still holds one.
			DEASession session = client.dea.session.findSession(active.connection);
			if (session != null) {
				client.dea.session.sendUnpair(session);
				session.setPairing(null);
			}
		}
		client.dea.registry.deleteById(id);
		client.deleteNode(id);

		updateState(DEAClientConnectionState.DELETED);

		client.search();
	}

	public void onUnpaired() {
		resetNodeState();
	}
	
	/**
	 * Drops the DIRECT channel. If it was active, the code falls back to LOCAL, then REMOTE, then
	 * SERVER, without logging or dispatching a status event, so active may end up null.
	 */
	public void deleteDirectConnection() {
		DEAClientConnection chan = channels.remove(DEAConnectionType.DIRECT);
		if (chan != null) {
			if (chan.equals(active)) {
				if ((active = channels.get(DEAConnectionType.LOCAL)) == null) {
					active = channels.get(DEAConnectionType.REMOTE);
				}
				if (active == null) {
					active = channels.get(DEAConnectionType.SERVER);
				}
			}
		}
	}

	@Override
	public DEAConnectionType getType() {
		return active != null ? active.type : null;
	}
	
	@Override
	public void stream(String url, boolean enabled) {
		// Streaming needs the active channel in PAIRED; each request bumps the session's sequence
		// number.
		if (active != null && DEAClientConnectionState.PAIRED.equals(active.state)) {
			// The type byte is 64 | 0x23 = 99 when enabled, or 192 | 0x23 = 227 otherwise.
			int type = enabled ? DEAProtocol.T_REQUEST : DEAProtocol.T_ERROR;
			DEAPacket packet = new DEAPacket(type | DEAProtocol.F_STREAM, 0);
			packet.put(DEAProtocol.A_URL, url);
			packet.put(DEAProtocol.A_SEQUENCE, ++active.session.seq);
			packet.put(DEAProtocol.A_TIMEOUT, 22);
			client.dea.session.send(packet, active.session);
		} else {
			log.warning(String.format("stream invalid nodeState %s", active != null ? active.state : null));
		}
	}
	  
    @Override
    public String getDeviceId() {
        // Returns this device's own public identity as hex, not the node's.
        return client.dea.registry.public_identity().toHex();
    }
}
