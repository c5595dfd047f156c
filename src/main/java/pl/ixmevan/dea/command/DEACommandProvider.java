/*
 * Turns incoming command packets of kind 96 into DEACommandEvents, using the packet's channel as
 * the event type, and sends command packets of the same kind on a session.
 */
package pl.ixmevan.dea.command;

import java.util.logging.Logger;

import pl.ixmevan.dea.DEAManager;
import pl.ixmevan.dea.DEAPacket;
import pl.ixmevan.dea.DEAPacketEvent;
import pl.ixmevan.dea.DEAProtocol;
import pl.ixmevan.dea.session.DEASession;
import pl.ixmevan.events.EventDispatcher;
import pl.ixmevan.events.EventListener;

public class DEACommandProvider extends EventDispatcher<DEACommandEvent> {
	private static final Logger log = Logger.getLogger(DEACommandProvider.class.getName());
	
	public static final String NO_CHANNEL_XML_COMMAND = "noChannelXmlCommand";
	private DEAManager dea;

	private EventListener<DEAPacketEvent> onCommandRequest = new EventListener<DEAPacketEvent>() {
		public void onEvent(DEAPacketEvent event) {
			DEAPacket p = event.packet;
			String type = (String) p.get(DEAProtocol.A_CHANNEL);
			String message = (String) p.get(DEAProtocol.A_MESSAGE);
			DEASession session = dea.session.findSession(event.address);
			dispatchEvent(new DEACommandEvent(type, message, event.address, session));
		}
	};
	
	public DEACommandProvider(DEAManager dea) {
		this.dea = dea;
		// Registered for kind 96, the same kind that send produces.
		dea.session.addHandler(96, onCommandRequest);
	}
	
	public void send(String type, String message, DEASession session) {
		DEAPacket p = new DEAPacket(96, 0);
		// Passing NO_CHANNEL_XML_COMMAND as type leaves the channel attribute out altogether; a
		// null type throws here.
		if(!type.equals(NO_CHANNEL_XML_COMMAND)) {
			p.put(DEAProtocol.A_CHANNEL, type);
		}
		p.put(DEAProtocol.A_STRING, message);
		// Each send uses up the session's next sequence number, advancing its shared counter.
		p.put(DEAProtocol.A_SEQUENCE, session.seq++);
		session.sender.send(p);
	}

}
