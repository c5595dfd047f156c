/*
 * UDP transport: start launches a thread that opens a socket on a free local port and loops
 * receiving datagrams, deserializing each through DEAProtocol and dispatching a DEAPacketEvent
 * whose type is the packet type in hex, so a handler added by addHandler receives only its type.
 * send serializes a packet and transmits it from the same socket, and sendWithTimeout also
 * registers a resend with the manager's timeout service. Lifecycle and traffic events go to this
 * object's own listeners. send does nothing until start has set active, and stop closes the socket
 * to unblock the receive loop before joining the thread.
 */
package pl.ixmevan.dea;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.ixmevan.events.EventDispatcher;
import pl.ixmevan.events.EventListener;

public class DEAConnector extends EventDispatcher<DEAConnectorEvent> implements Runnable {

	private static final Logger log = Logger.getLogger(DEAConnector.class.getName());

	private DatagramSocket socket;
	private Thread thread;
	/**
	 * Volatile because the receive thread reads it in its loop while stop clears it from another
	 * thread.
	 */
	public volatile boolean active;
	private EventDispatcher<DEAPacketEvent> dispatcher = new EventDispatcher<DEAPacketEvent>();
	private boolean simulationMode;
	/**
	 * Probability of keeping a received packet; Tx below is the same for sent packets.
	 */
	private float simulationRxReliability;
	private float simulationTxReliability;
	private Random rnd;
	private DEAManager dea;

	public DEAConnector(DEAManager deam) {
		thread = new Thread(this);
		active = false;
		simulationMode = false;
		dea = deam;
	}

	public void addHandler(int type, EventListener<DEAPacketEvent> handler) {
		// Key is the type in base 16, so 0x41 becomes "41", matching the event type built in run.
		dispatcher.addEventListener(Integer.toString(type, 16), handler);
	}

	public void removeHandler(int type, EventListener<DEAPacketEvent> handler) {
		dispatcher.removeEventListener(Integer.toString(type, 16), handler);
	}

	public void send(final DEAPacket packet, final DEAAddress destination) {
		if (!active || (socket == null)) {
			log.warning("connector not active!");
			return;
		}

		// simulate packet drops
		if (simulationMode && (rnd.nextFloat() > simulationTxReliability)) {
			log.finest("Simulation Tx packet dropped");
			return;
		}

		ByteArray buffer = DEAProtocol.serialize(packet);
		// TX is announced before transmission; a failure afterwards adds a FAILED event.
		dispatchEvent(new DEAConnectorEvent(DEAConnectorEvent.TX));

		try {
			// Logs unless the function is an envelope or flags equal exactly PF_ROUTE.
			if (((packet.type & DEAProtocol.FUNCTION_MASK) != DEAProtocol.F_ENVELOPE) && ((packet.flags != DEAProtocol.PF_ROUTE))) {
				DEAProtocol.log("CON", packet, destination, false, packet.type == 2, (packet.flags & DEAProtocol.PF_ROUTE) != 0);
			}
			log.finest(String.format("DEAConnector SEND  %s ==> %s  (%d bytes)", socket.getLocalSocketAddress(), destination.getAddress(), buffer.length()));
			DatagramPacket dp = new DatagramPacket(buffer.bytes, buffer.length(), destination.getInetAddress(), destination.getPort());
			socket.send(dp);
		} catch (Exception e) {
			e.printStackTrace();
			dispatchEvent(new DEAConnectorEvent(DEAConnectorEvent.FAILED));
		}
	}

	public void sendWithTimeout(final DEAPacket packet, final DEAAddress destination, Runnable onTimeout, int timeout) {
		send(packet, destination);
		// The resend and onTimeout are registered under destination and function number;
		// clearTimeout needs the same pair to cancel them.
		dea.timeout.setTimeout(destination, packet.getFunction(), new Runnable() {
			@Override
			public void run() {
				log.warning("RETRY " + packet);
				send(packet, destination);
			}

			@Override
			public String toString() {
				return "resend " + packet;
			}
		}, onTimeout, timeout);
	}

	public void clearTimeout(DEAAddress destination, DEAPacket packet) {
		dea.timeout.clearTimeout(destination, packet.getFunction());
	}

	public synchronized void start() {
		if (active) {
			return;
		}
		// A new Thread each time, since a finished Thread cannot be started again.
		thread = new Thread(this);
		thread.start();
		try {
			// Blocks until run() has created the socket and set active, or has failed. wait releases
			// the monitor that run() needs for notifyAll.
			wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			byte buffer_[] = new byte[10240];

			// The no-argument constructor binds to any free local port, so peers must reply to
			// whatever port this gets.
			socket = new DatagramSocket();
			socket.setTrafficClass(4); // IPTOS_RELIABILITY
			socket.setReceiveBufferSize(65536);

			// Datagrams longer than 10240 bytes are truncated to this buffer.
			DatagramPacket inPacket = new DatagramPacket(buffer_, 10240);

			log.info("DEA Connector started");
			synchronized (this) {
				active = true;
				notifyAll();
			}

			dispatchEvent(new DEAConnectorEvent(DEAConnectorEvent.STARTED));

			while (active) {
				try {
					socket.receive(inPacket);
					log.finest(String.format("DEAConnector RECV  %s <== %s  (%d bytes)", socket.getLocalSocketAddress(), inPacket.getAddress(), inPacket.getLength()));

					// simulate packet drops
					if (simulationMode && (rnd.nextFloat() > simulationRxReliability)) {
						log.finest("Simulation Rx packet dropped");
						continue;
					}

					dispatchEvent(new DEAConnectorEvent(DEAConnectorEvent.RX));

					// The ByteArray constructor copies the received bytes, so reusing buffer_ for
					// the next receive leaves this packet intact.
					DEAPacket packet = DEAProtocol.deserialize(new ByteArray(inPacket.getData(), inPacket.getOffset(), inPacket.getLength()));
					DEAPacketEvent event = new DEAPacketEvent(Integer.toString(packet.type, 16));
					event.packet = packet;
					event.address = new DEAAddress(inPacket.getAddress().getHostAddress(), inPacket.getPort(), false);
					// Inbound envelopes are logged only when the top two type bits equal T_ERROR.
					if (((packet.type & DEAProtocol.FUNCTION_MASK) != DEAProtocol.F_ENVELOPE) || ((packet.type & 0xc0) == DEAProtocol.T_ERROR)) {
						DEAProtocol.log("CON", packet, event.address, true, false, false);
					}
					// Handler exceptions are caught here so one failing handler does not end the
					// receive loop.
					try {
						dispatcher.dispatchEvent(event);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					// After stop, closing the socket makes receive throw while active is false, so
					// the loop ends without logging.
					if (active) {
						log.log(Level.SEVERE, "network error", e);
					}
				}
			}
		} catch (Exception e) {
			if (active) {
				log.log(Level.SEVERE, "network error", e);
			}
			synchronized (this) {
				// Wakes start() also when the socket could not be created.
				notifyAll();
			}
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public synchronized void stop() {
		if (!active) {
			return;
		}
		// Clearing active before closing the socket means the receive thread sees false once its
		// blocked receive fails.
		active = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			// leave this empty
		}
		socket = null;
		try {
			if (thread != null) {
				// Waits for the receive thread, including its finally block, before reporting
				// STOPPED.
				thread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		thread = null;
		dispatchEvent(new DEAConnectorEvent(DEAConnectorEvent.STOPPED));
		log.info("DEAConnector stopped");
	}

	public void setSimulationMode(float Rx, float Tx) {
		simulationRxReliability = Rx;
		simulationTxReliability = Tx;
		rnd = new Random();
		simulationMode = true;
	}
}
