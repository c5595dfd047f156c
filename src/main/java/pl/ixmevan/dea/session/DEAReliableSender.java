/*
 * Keeps sent packets keyed by sequence number and resends them on a daemon timer until they are
 * confirmed or run out of repeats. send stores a packet with a countdown of 5 ticks and transmits
 * it through the manager's session layer. A timer task every 500 ms decrements each countdown and
 * resends at zero, and confirm either restarts a countdown or drops the packet. The map is shared
 * between the timer thread and callers, so every method that touches it is synchronized.
 */
package pl.ixmevan.dea.session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import pl.ixmevan.dea.DEAManager;
import pl.ixmevan.dea.DEAPacket;

public class DEAReliableSender {

	private static final Logger log = Logger.getLogger(DEAReliableSender.class.getName());
	public int timeout = 1;
	public int repeats = 3;

	private HashMap<Integer, DEAPacket> packets = new HashMap<Integer, DEAPacket> ();
	/**
	 * Daemon timer, so pending resends do not keep the JVM running.
	 */
	private Timer timer = new Timer(true);

	private DEASession ses;
	private DEAManager dea;

	public DEAReliableSender(DEASession ses) {
		this.ses = ses;
		dea = DEAManager.getInstance();
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				// A TimerTask that throws cancels its Timer, so errors are caught to keep later
				// resends going.
				try {
					onTimer();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500, 500);
	}

    public synchronized void send(DEAPacket packet) {
        packet.repeats = 0;
        packet.ticks = 5;
        packets.put(packet.getSeq(), packet);

        dea.session.send(packet, ses);
    }

    public synchronized void removePacket(int seq) {
        packets.remove(seq);
    }

	public synchronized void confirm(DEAPacket packet) {
		int seq = packet.getSeq();
		// Low flag bits 01 (e.g. flags 0x05) only push the resend back a full 5 ticks; any other
		// value, e.g. 0x02, ends tracking.
		if ((packet.flags & 0x3) == 0x1){
			if (packets.get(seq) != null){
				packets.get(seq).ticks = 5;
			}
		}else{
			packets.remove(packet.getSeq());
		}
	}

	/** Called when the session is dropped: its packets are not resent any more. */
	public void cancel() {
		timer.cancel();
	}

	private synchronized void onTimer() {
		Set<Entry<Integer, DEAPacket>> entries = this.packets.entrySet();
		Iterator<Entry<Integer, DEAPacket>> i = entries.iterator();

		while(i.hasNext()) {
			DEAPacket packet = i.next().getValue();
			packet.ticks--;
			if (packet.ticks == 0) {
				log.fine("Repeat SEQ=" + packet.getSeq());
				dea.session.send(packet, ses);
				if (packet.getSeq() != null) {
					// Sent again 5 ticks on. A packet without a sequence number can't be confirmed,
					// so it is sent again once only.
					packet.ticks = 5;
				}
				packet.repeats++;
				// A sequenced packet is sent at most five times: the first send plus four resends,
				// about 2.5 s apart; the fourth makes repeats 4 and removes it.
				if (packet.repeats > 3) {
					log.fine("Packet send repeats failed");
					i.remove();
				}
			}
		}
	}
}
