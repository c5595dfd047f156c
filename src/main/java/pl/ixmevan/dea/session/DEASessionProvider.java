/*
 * Runs the encrypted session protocol with remote nodes: key exchange, hello, registration and
 * pairing, plus wrapping outgoing packets in encrypted envelopes and unwrapping incoming ones.
 * connect starts a session, connectInternal sends our public key, onTransientReply derives the key
 * and sends a hello, and the reply handlers move the session through its states. Decrypted inner
 * packets are dispatched by hex type to handlers on a private dispatcher, while each state change
 * made here is broadcast as a DEASessionEvent. Requests sent with sendWithTimeout go through the
 * session's reliable sender plus a timeout entry that reply and error handlers clear.
 */
package pl.ixmevan.dea.session;

import java.util.ArrayList;
import java.util.Random;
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
import pl.ixmevan.dea.crypto.AES;
import pl.ixmevan.dea.search.DEASearchEvent;
import pl.ixmevan.events.EventDispatcher;
import pl.ixmevan.events.EventListener;
import pl.ixmevan.remote.AndroidRegistry;

public class DEASessionProvider extends EventDispatcher<DEASessionEvent> {

	private static final Logger log = Logger.getLogger(DEASessionProvider.class.getName());

	static Random rnd = new Random();
    public ArrayList<DEASession> sessions = new ArrayList<DEASession>();

	private ByteArray public_identity;
	private ByteArray secret_identity;
	private DEAManager dea;

	/**
	 * Private dispatcher for decrypted inner packets, keyed by hex type; separate from the
	 * DEASessionEvent dispatch this class inherits.
	 */
	private EventDispatcher<DEAPacketEvent> dispatcher = new EventDispatcher<DEAPacketEvent>();

	/**
	 * Linear scan returning the first session whose connection equals the address, or null; the
	 * envelope and key-exchange handlers drop packets from unknown peers on null.
	 */
	public DEASession findSession(DEAAddress address) {
		for (DEASession s: sessions) {
			if (s.node.equals(address)) {
				return s;
			}
		}
		return null;
	}

	/** Drops every session; the packets of a dropped session are not resent any more. */
	private void clearSessions() {
		for (DEASession s : sessions) {
			s.sender.cancel();
		}
		sessions.clear();
	}

	private DEASession add(DEASession s) {
		sessions.add(s);
		log.info("Add session " + sessions.size());
		return s;
	}

	/**
	 * Answers a peer's hello (0x40) with an empty 0x80 through send, so it goes out encrypted and
	 * only if the session already has a key.
	 */
	private EventListener<DEAPacketEvent> onHelloRequest = new EventListener<DEAPacketEvent>() {
		@Override
		public void onEvent(DEAPacketEvent e) {
			DEAPacket packet = new DEAPacket(0x80, 0);
			DEASession session = e.session;

			send(packet, session);
		}
	};

	private EventListener<DEAPacketEvent> onHelloReply = new EventListener<DEAPacketEvent>() {
		@Override
		public void onEvent(DEAPacketEvent e) {
			DEASession session = e.session;

			// Stops the timeout that sendWithTimeout started for our hello.
			clearTimeout(session, e.packet);

			// Only the first reply after a key exchange stores the peer's identity and registers
			// the session; onEnvelopeError resets confirmed so a new exchange repeats this.
			if (!session.confirmed) {
				session.confirmed = true;
				session.node.secret_identity = (ByteArray) e.packet.get(DEAProtocol.A_IDENTITY);

                if (dea.registry != null) {
                    dea.registry.register(session);

                }
			}

			// Without a pairing token the session waits for register; otherwise it becomes
			// CONNECTED, but only from CONNECTING.
			if (session.getPairing() == null) {
				setSessionState(session, DEASessionState.NOT_REGISTERED);
			} else {
				setSessionState(session, DEASessionState.CONNECTED, DEASessionState.CONNECTING);
			}
		}
    };

    private EventListener<DEAPacketEvent> onTransientReply = new EventListener<DEAPacketEvent>() {
        @Override
        public void onEvent(DEAPacketEvent e) {
            DEASession session = findSession(e.address);

            if (session == null) {
                return;
            }

            // Accepted only from these three states; since the target is CONNECTING, a session
            // already CONNECTING is refused by the inner call and the reply is ignored.
            if (!setSessionState(session, DEASessionState.CONNECTING, DEASessionState.TRANSIENT, DEASessionState.DISCONNECTED)) {
                return;
            }

            // read the peer's public key

            ByteArray public_key = e.packet.getByteArray(DEAProtocol.A_DATA);
            ByteArray peer_public;
            ByteArray unknown;

            peer_public = new ByteArray();
            unknown = new ByteArray();

            // The first 32 bytes read from the data become the peer's public key.
            public_key.readBytes(peer_public, 0, 32);
            public_key.readBytes(unknown, 0, 32);
            session.createKey(peer_public);

            System.out.println("Session key created");

			// The key now exists, so the hello goes out encrypted and is tracked until
			// onHelloReply clears its timeout.
			DEAPacket packet = new DEAPacket(0x40, 0);

			packet.put(DEAProtocol.A_IDENTITY, secret_identity);
			sendWithTimeout(packet, session, 500);
		}
	};


    private EventListener<DEAPacketEvent> onEnvelopePacket = new EventListener<DEAPacketEvent>() {
		@Override
		public void onEvent(DEAPacketEvent e) {
			// PF_ROUTE envelopes are relayed by the server: the real packet is serialized in
			// A_DATA and the sender's address is A_SOURCE as hex, so a new event is built for that
			// address.
			if (e.packet.flags == DEAProtocol.PF_ROUTE) {
				DEAPacket p = DEAProtocol.deserialize(e.packet.getByteArray(DEAProtocol.A_DATA));
				ByteArray source = e.packet.getByteArray(DEAProtocol.A_SOURCE);
				DEAPacketEvent event = new DEAPacketEvent(Integer.toString(p.type, 16));
				event.packet = p;
				event.address = new DEAAddress(source.toHex(), DEAProtocol.DEA_PORT, true);
				event.session = findSession(event.address);
				event.server = null;
				if (p.getByteArray(DEAProtocol.A_ENCRYPTED) != null) {
					handleEnvelopePacketEvent(event);
				} else if (p.type == 0x81) {
					DEAProtocol.log("SES",	p, event.address, true, false, true);
					dispatcher.dispatchEvent(event);
				} else {
					log.warning("Unencrypted packet via server ignored, type=" + Integer.toString(p.type, 16));
				}
			} else {
				handleEnvelopePacketEvent(e);
			}
		}
	};

	private EventListener<DEAPacketEvent> onEnvelopeError = new EventListener<DEAPacketEvent>() {
		@Override
		public void onEvent(DEAPacketEvent e) {
			DEASession session = findSession(e.address);
			if (session == null) {
				log.warning("Evenlope error and no session");
				return;
			}
			log.warning("Envelope error: " + e.packet.get(DEAProtocol.A_CODE));
			// Drops the key and confirmation and restarts the key exchange; DISCONNECTED is
			// reported only if the session had completed a hello.
			clearTimeout(session, e.packet);
			session.key = null;
			if (session.confirmed) {
				setSessionState(session, DEASessionState.DISCONNECTED);
			}
			session.confirmed = false;
			connectInternal(session);
		}
	};

	private EventListener<DEAConnectorEvent> onFailure = new EventListener<DEAConnectorEvent>() {
		@Override
		public void onEvent(DEAConnectorEvent e) {
			// Every session is reported DISCONNECTED on connector failure or stop.
			for (DEASession s : sessions) {
				setSessionState(s, DEASessionState.DISCONNECTED);
				log.warning(String.format("INVALIDATING SESSION %s  %s\n", s.node.public_identity, s.node.getAddress()));
			}
		}
    };

    private EventListener<DEAPacketEvent> onRegisterReply = new EventListener<DEAPacketEvent>() {
		@Override
		public void onEvent(DEAPacketEvent e) {
			DEASession session = e.session;
			log.fine("REGISTER REPLY");
			clearTimeout(session, e.packet);
			session.setPairing((ByteArray) e.packet.get(DEAProtocol.A_PAIRING));

			if (dea.registry != null) {
				dea.registry.register(session);
			}

			setSessionState(session, DEASessionState.PAIRED);

            sendGCMToken(session);
        }
    };

    private EventListener<DEAPacketEvent> onRegisterError = new EventListener<DEAPacketEvent>() {
		@Override
		public void onEvent(DEAPacketEvent e) {
			DEASession session = e.session;
			log.warning("Register error " + session.node);
			clearTimeout(session, e.packet);
			Integer errorCode = (Integer) e.packet.get(DEAProtocol.A_CODE);

			// A missing code maps to 0 and so to the generic REGISTER_FAILED; codes 1 and 2 pick
			// the specific states.
			if (errorCode == null) {
				errorCode = 0;
			}
			switch (errorCode) {
			case 1:
				setSessionState(session, DEASessionState.REGISTER_FAILED_WRONG_PIN);
				break;
			case 2:
				setSessionState(session, DEASessionState.REGISTER_FAILED_NO_LICENSES);
				break;
			default:
				setSessionState(session, DEASessionState.REGISTER_FAILED);
				break;
			}
		}
    };

    private EventListener<DEAConnectorEvent> onStopped = new EventListener<DEAConnectorEvent>() {
		@Override
		public void onEvent(DEAConnectorEvent e) {
			clearSessions();
		}
	};

	private EventListener<DEAPacketEvent> onConnectReply = new EventListener<DEAPacketEvent>() {
		@Override
		public void onEvent(DEAPacketEvent e) {
			DEASession session = e.session;
			clearTimeout(session, e.packet);
			log.fine("Connect reply " + session.node);
			// Only a session in PAIRING becomes PAIRED, but the token is sent either way.
			setSessionState(session, DEASessionState.PAIRED, DEASessionState.PAIRING);

            sendGCMToken(session);
        }
    };

	private EventListener<DEAPacketEvent> onConnectError = new EventListener<DEAPacketEvent>() {
		@Override
		public void onEvent(DEAPacketEvent e) {
			log.warning("Connect error " + e.session.node);
			clearTimeout(e.session, e.packet);
			setSessionState(e.session, DEASessionState.REGISTER_FAILED);
		}
	};

    private EventListener<DEASearchEvent> onNodeFound = new EventListener<DEASearchEvent> () {
        @Override
        public void onEvent(DEASearchEvent e) {
            for (DEASession s : sessions) {
                // A node found again by search that matches a confirmed but not connected session
                // gets a plain hello, reusing the existing key instead of a new exchange.
                if (s.node.public_identity.equals(e.node.public_identity) && s.confirmed && !s.connected) {
                    reconnectInternal(s);
                    s.state.reset();
                }
            }
        }
    };

    private EventListener<DEAPacketEvent> onDeviceReply = new EventListener<DEAPacketEvent>() {
        @Override
        public void onEvent(DEAPacketEvent e) {
            log.fine("Device reply packet = " + e.packet.toString());
        }
    };

    private EventListener<DEAPacketEvent> onDeviceError = new EventListener<DEAPacketEvent>() {
        @Override
        public void onEvent(DEAPacketEvent e) {
            log.warning("Device error packet = " + e.packet.toString());
        }
    };

	public DEASessionProvider(DEAManager dea) {
		this.dea = dea;

		DEAConnector connector = dea.connector;
        // Failure and stop both mark sessions DISCONNECTED; on stop onStopped also forgets them.
        connector.addEventListener("fail", onFailure);
		connector.addEventListener("stopped", onFailure);

		connector.addEventListener("stopped", onStopped);
		// 0x81 is registered on the connector for direct replies and on the private dispatcher for
		// replies relayed through the server; 0x02, 0x42 and 0x82 are the envelope types send
		// produces, 0xc2 carries envelope errors.
		connector.addHandler(0x81, onTransientReply);
		this.addHandler(0x81, onTransientReply);

		connector.addHandler(0x02, onEnvelopePacket);
		connector.addHandler(0x42, onEnvelopePacket);
		connector.addHandler(0x82, onEnvelopePacket);
		connector.addHandler(0xc2, onEnvelopeError);

		dea.search.addEventListener("found", onNodeFound);

		this.addHandler(0x40, onHelloRequest);
		this.addHandler(0x80, onHelloReply);
		this.addHandler(0x91, onRegisterReply);
		this.addHandler(0xD1, onRegisterError);
		this.addHandler(0x93, onConnectReply);
		this.addHandler(0xD3, onConnectError);

        this.addHandler(0xA5, onDeviceReply);
        this.addHandler(0xE5, onDeviceError);
    }

	public void addHandler(int type, EventListener<DEAPacketEvent> listener) {
		// Keys are the lowercase hex type without leading zeros, e.g. 0xD1 becomes d1, the same
		// string built for each decrypted inner packet.
		dispatcher.addEventListener(Integer.toString(type, 16), listener);
	}
	public void removeHandler(int type, EventListener<DEAPacketEvent> listener) {
		dispatcher.removeEventListener(Integer.toString(type, 16), listener);
	}

	public void sendWithTimeout(final DEAPacket packet, final DEASession session, int time) {
        // Warns when the top two bits are not 01, e.g. 0x51 & 0xC0 = 0x40 passes while 0x91 would
        // be flagged; the packet is sent regardless.
        if ((packet.type & 0xC0) != 0x40) {
			System.out.println("WARNING, SEND WITH TIMEOUT OF PACKET " + packet);
            new Exception().printStackTrace();
        }
        session.sender.send(packet);

		// The timeout entry is keyed by node and packet function; its first callback resends
		// through the reliable sender, its second marks the session DISCONNECTED, and clearTimeout
		// with the same key removes it.
		dea.timeout.setTimeout(session.node, packet.getFunction(), new Runnable() {
			@Override
			public void run() {
                session.sender.send(packet);
            }

            public String toString() {
                return "resend " + packet;
            }
        }, new Runnable() {
			@Override
            public void run() {
                setSessionState(session, DEASessionState.DISCONNECTED);
            }
        }, time);
    }

    /**
     * Changes state only when the current state is one of possibleStates; otherwise logs the
     * mismatch and returns false, which onTransientReply and pair use to abort.
     */
    private boolean setSessionState(DEASession session, DEASessionState newSessionState, DEASessionState... possibleStates) {
        for (DEASessionState possibleState : possibleStates) {
            if (session.sessionState == possibleState) {
                return setSessionState(session, newSessionState);
            }
        }

        System.err.printf("session is %s, expected %s\n", session.sessionState, (Object[]) possibleStates);
        return false;
    }

    private boolean setSessionState(DEASession session, DEASessionState newSessionState) {
        // Apart from the failure states, a transition to the state the session already has returns
        // false and fires no event.
        if (session.sessionState == newSessionState &&
                newSessionState != DEASessionState.REGISTER_FAILED && // a repeated register failure is reported again
                newSessionState != DEASessionState.REGISTER_FAILED_WRONG_PIN &&
                newSessionState != DEASessionState.REGISTER_FAILED_NO_LICENSES) {
            System.err.println("session already " + session.sessionState);
            return false;
        }
        System.err.println("new session nodeState: " + newSessionState);
        session.sessionState = newSessionState;
        // Dispatched after the assignment, because DEASessionEvent names itself from the session's
        // current state.
        dispatchEvent(new DEASessionEvent(session));
		return true;
    }


    /**
     * The entry is found only if this packet's function equals the function the request was
     * registered under.
     */
    public void clearTimeout(DEASession session, DEAPacket packet) {
        int function = packet.getFunction();
        dea.timeout.clearTimeout(session.node, function);
    }

	/**
	 * Skips key exchange: keeps the current key, goes CONNECTING and sends an encrypted hello
	 * carrying our identity.
	 */
	private void reconnectInternal(DEASession session) {
		setSessionState(session, DEASessionState.CONNECTING);
		DEAPacket p = new DEAPacket(0x40, 0);
		p.put(DEAProtocol.A_IDENTITY, secret_identity);
		sendWithTimeout(p, session, 500);
	}

    private void connectInternal(final DEASession ses) {
        // The key pair is replaced first; the call then goes on only if the session was not
        // already TRANSIENT.
        ses.initKey();

        if (!setSessionState(ses, DEASessionState.TRANSIENT)) {
            return;
        }

        // The key-exchange request carries our public key in the clear, as no session key exists
        // yet, and bypasses the reliable sender.
        final DEAPacket packet = new DEAPacket(0x41, 0);
        packet.put(DEAProtocol.A_DATA, ses.ecc_public);
        packet.put(DEAProtocol.A_ALGORITHM, "curve25519");

        Runnable successCallback = new Runnable() {
            @Override
            public void run() {
                // nothing to do here
			}
		};

        // Relayed sessions get their own 2000 ms timeout that resends through the server; direct
        // ones use the connector's timed send.
        if (ses.node.isViaServer()) {
            System.out.println("transient via server");
            dea.server.sendViaServer(packet, ses.node);
            dea.timeout.setTimeout(ses.node, packet.getFunction(), new Runnable() {
                @Override
                public void run() {
                    dea.server.sendViaServer(packet, ses.node);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    setSessionState(ses, DEASessionState.DISCONNECTED);
                }
            }, 2000);
        } else {
            System.out.println("transient not via server");
            dea.connector.sendWithTimeout(packet, ses.node, successCallback, 2000);
        }
    }

	public void connect (DEAConnection node) {
        // force have public identity
		clearSessions();
		// Identities are loaded from the registry once, on the first connect where a registry
		// exists.
		if (this.public_identity == null && dea.registry != null) {
			this.public_identity = dea.registry.public_identity();
			this.secret_identity = dea.registry.secret_identity();
		}

        DEASession session = null;

        if (dea.registry != null) {
            session= dea.registry.recall(node);
        }

        // New sessions, recalled ones without a key and any relayed through the server do a full
        // key exchange; a direct one with a key that is not connected only sends a hello; a
        // direct, keyed, connected one is neither added nor contacted.
        if (session == null) {
			session = new DEASession(node);
			connectInternal(add(session));

		} else if (session.key == null) {
			connectInternal(add(session));

        } else if (session.node.isViaServer()) {
                connectInternal(add(session));

        } else if (!session.connected) {
            reconnectInternal(add(session));
		}

        // Marked connected as soon as the handshake is started, not when a reply arrives.
        session.connected = true;
    }

	public void send(DEAPacket packet, DEASession session) {
		// A null session throws Error; a session without a key drops the packet with no notice.
		if (session == null) {
			throw new Error("No valid session");
		}

        if (session.key == null) {
            return;
        }

		// A random 16-byte salt is added to the inner packet, so equal packets serialize
		// differently before encryption.
		ByteArray salt = new ByteArray(16);
		salt.rnd();
		packet.put(DEAProtocol.A_SALT, salt);

		ByteArray payload = new ByteArray();
		ByteArray data = new ByteArray();
		// The nonce is written inside the ciphertext and in the clear before it;
		// handleEnvelopePacketEvent decrypts and compares the two to detect a wrong key.
		int nonce = Util.rndInt();
		payload.writeInt(nonce);
		payload.writeBytes(DEAProtocol.serialize(packet));

		new AES(session.key).encrypt(payload);

		data.writeInt(nonce);
		data.writeBytes(payload);

        DEAProtocol.log("SES",	packet, session.node, false, true, session.node.isViaServer());

        // The envelope keeps the top two bits of the inner type and adds 0x02: 0x51 gives 0x42,
        // 0x91 gives 0x82, and 0xD1 has 0xC0, which becomes 0, giving 0x02.
        int t = packet.type & 0xC0;
        if (t == 0xC0) {
            t = 0;
        }
        DEAPacket p = new DEAPacket(t | 0x02, 0);

        // Our public identity is added only once connect has loaded it.
        if (public_identity != null) {
            p.put(DEAProtocol.A_IDENTITY, public_identity);
        }

        p.put(DEAProtocol.A_ENCRYPTED, data);

        if (session.node.isViaServer()) {
            dea.server.sendViaServer(p, session.node);
        } else {
            dea.connector.send(p, session.node);
        }
    }

    private void handleEnvelopePacketEvent(DEAPacketEvent e) {
        DEASession session = findSession(e.address);
        // Envelopes from unknown peers, or arriving before a key exists, are dropped.
        if (session == null || session.key == null) {
            return;
        }

        ByteArray data = (ByteArray) e.packet.get(DEAProtocol.A_ENCRYPTED);
        if (data == null) {
            log.warning("encrypted data missing in evelope packet");
            return;
        }

        ByteArray nonceba = new ByteArray();
        ByteArray cipherdata = new ByteArray();
        // The first 4 bytes are the clear nonce, the rest is ciphertext.
        data.readBytes(nonceba, 0, 4);
        data.readBytes(cipherdata, 0, data.bytesAvailable());

        // A decryption exception is printed and processing continues to the nonce check.
        try {
            new AES(session.key).decrypt(cipherdata);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Rewinds after in-place decryption so the nonce is read from the start of the plaintext.
        cipherdata.position = 0;
        int check_nonce = cipherdata.readInt();
        int nonce = nonceba.readInt();
        // A mismatch means the peer used a different key; the envelope is dropped.
        if (check_nonce != nonce) {
            log.warning("SessionProvider  Invalid encryption key!!!");
            return;
        }

        ByteArray packetdata = new ByteArray();
        cipherdata.readBytes(packetdata, 0, cipherdata.bytesAvailable());

        // One envelope can hold several serialized packets; each is dispatched in turn with the
        // same session and address.
        while (packetdata.bytesAvailable() > 0) {
            DEAPacket p = DEAProtocol.deserialize(packetdata);
            DEAPacketEvent event = new DEAPacketEvent(Integer.toString(p.type, 16));

            event.packet = p;
            event.address = e.address;

            event.session = session;

            DEAProtocol.log("SES",	p, event.address, true, true, e.address.isViaServer());

            // Sequenced packets other than type 0x21 go to the reliable sender, so a matching
            // pending packet stops or postpones its resends.
            if (p.getSeq() != null && p.type != 0x21) {
                session.sender.confirm(p);
            }
            dispatcher.dispatchEvent(event);
        }
    }

    /**
     * Carries the pairing string, identity, device name and type with a 1000 ms timeout; the
     * answer arrives as 0x91 (onRegisterReply) or 0xD1 (onRegisterError).
     */
    public void register(String pairing, DEASession session) {
        DEAPacket packet = new DEAPacket(0x51, 0);

        packet.put(DEAProtocol.A_STRING, pairing);
        packet.put(DEAProtocol.A_IDENTITY, dea.registry.secret_identity());
        packet.put(DEAProtocol.A_NAME, dea.utilRegistry.getDeviceName());
        packet.put(DEAProtocol.A_TYPE, dea.registry.type());

        log.fine("Send register to " + session.node);

        sendWithTimeout(packet, session, 1000);
    }

	/**
	 * Allowed only from CONNECTED, which moves to PAIRING first; the stored pairing token is sent
	 * and the answer is 0x93 or 0xD3.
	 */
	public void pair(DEASession session) {
		log.fine("Pairing with " + session.node);
		if (!setSessionState(session, DEASessionState.PAIRING, DEASessionState.CONNECTED)) {
			return;
		}
		DEAPacket packet = new DEAPacket(0x53, 0);

		packet.put(DEAProtocol.A_IDENTITY, dea.registry.secret_identity());
		packet.put(DEAProtocol.A_PAIRING, session.getPairing());
		packet.put(DEAProtocol.A_TYPE, dea.registry.type());
		packet.put(DEAProtocol.A_NAME, dea.utilRegistry.getDeviceName());

		sendWithTimeout(packet, session, 500);
	}

    /**
     * Sent with plain send, so no timeout or resend is set up; a null registration id makes
     * getBytes throw NullPointerException, and the bytes use the platform default charset.
     */
    public void sendGCMToken(DEASession session) {

        DEAPacket packet = new DEAPacket(0x65, 0);
    	String registrationId = dea.utilRegistry.getRegistrationId();
    	log.info("sendGCMToken, registrationId=" + registrationId);

        packet.put(DEAProtocol.A_DATA, new ByteArray(registrationId.getBytes()));
        packet.put(DEAProtocol.A_CHANNEL, "token");
    	
        this.send(packet, session);
    }

    /**
     * Type 96 is 0x60, so it travels in a 0x42 envelope; A_IDENTITY uses the identity cached by
     * connect, A_DATA the registry's current one, and a serial number is added only for an
     * AndroidRegistry with stored details for this pairing.
     */
    public void sendUnpair(DEASession session) {
    	DEAPacket packet = new DEAPacket(96, 0);
    	packet.put(DEAProtocol.A_IDENTITY, this.secret_identity);
    	packet.put(DEAProtocol.A_CHANNEL, "REM.unpair");

		packet.put(DEAProtocol.A_DATA, dea.registry.secret_identity());
		if(dea.registry instanceof AndroidRegistry) {
			NodeDetails nd = ((AndroidRegistry)dea.registry).loadNodeByPairing(session.getPairingString());
			if((nd != null) && (nd.serial != null)) {
				packet.put(DEAProtocol.A_SN, nd.serial);
			}
		}

        this.send(packet, session);
    }
}
