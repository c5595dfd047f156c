package pl.ixmevan.dea.search;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAAddress;
import pl.ixmevan.dea.DEAConnection;
import pl.ixmevan.dea.DEAManager;
import pl.ixmevan.dea.DEAPacket;
import pl.ixmevan.dea.DEAPacketEvent;
import pl.ixmevan.dea.DEAProtocol;
import pl.ixmevan.events.EventDispatcher;
import pl.ixmevan.events.EventListener;

/**
 * DEA Search provider masters node search procedure depicted as DEA Discovery
 *
 * dispatches NODE_FOUND events and fills the registry map with found nodes keyed by public_identity
 */
public class DEASearchProvider extends EventDispatcher<DEASearchEvent> {

    private static final Logger log = Logger.getLogger(DEASearchProvider.class.getName());

    /** Network address on which IQ3 nodes searched*/
	// The system property dea.search ("host" or "host:port") points the search elsewhere.
	public static DEAAddress SEARCH_ADDRESS = new DEAAddress(System.getProperty("dea.search", "239.255.255.44:44544"), false);

    /** node search task - sends one search OGI message every 500ms for 2s*/
	private TimerTask task;
    /** search task timer object */
	private Timer timer = new Timer();
    /** Flag indicating whether by-demand device discovery is activated */
    public boolean active = true;
    /** Map of all nodes found with public identity as key and DEAConnection node object as value information */
    public HashMap<String, DEAConnection> registry = new HashMap<String, DEAConnection>();

    private DEAManager dea;

    /**
     * single node OGI response handler
     */
	private EventListener<DEAPacketEvent> onSearchReply = new EventListener<DEAPacketEvent>() {
        public void onEvent(DEAPacketEvent event) {
    		DEAPacket p = event.packet;
    		// Attribute A_IDENTITY identifies the node; its hex form is the registry key.
    		ByteArray identity = p.getByteArray(DEAProtocol.A_IDENTITY);
			String key = identity.toHex();
			// Later replies from an identity that is already registered are ignored. Each node is
			// therefore reported once per search.
			if(registry.get(key) == null) {
    			String name = p.getString(DEAProtocol.A_NAME);
    			DEAConnection n = new DEAConnection(event.address);
    			n.public_identity = identity;
                log.fine("Found device '" + name + "' at " + n.getAddress());
                registry.put(n.public_identity.toHex(), n);
                DEASearchEvent se = new DEASearchEvent(DEASearchEvent.NODE_FOUND,
                    name, p.getString(DEAProtocol.A_SN), p.getString(DEAProtocol.A_VERSION));
                se.node = n;
                dispatchEvent(se);
			}
    	}
    };

    /**
     * uses DEAManager provided connector to send OGI_DEVICE_SEARCH messages and set DEASearchProvider.onSearchReply OGI_DEVICE_SEARCH_RESPONSE handler
     * @param dea - DEAManager object
     */
	public DEASearchProvider(DEAManager dea) {
        super();
        this.dea = dea;        
        // Replies of packet type 131 are handled by onSearchReply.
        dea.connector.addHandler(131, onSearchReply);
    }

	/*  ############## start/stop search ###################### */

    /**
     * runs node discovery unless one is already in progress or the provider is closed
     */
	public void search() {
		if(!active) {
			log.warning("Search inactive!");
			return;
		}
    	if(task != null) {
    		log.fine("DEA Discovery already in progress");
    	} else if(timer == null) {
    		log.warning("DEASearchProvider already closed");
    	} else {
    		log.fine("Starting DEA Discovery");
            // Clearing the registry lets nodes found earlier be reported again.
            registry.clear();
    		// The first packet is sent immediately, then one every 500 ms.
    		timer.schedule(task = new SearchTask(), 0, 500);
    	}
    }

    /**
     * send OGI search packet on multicast address
     */
	private void sendSearch() {
		DEAPacket req = new DEAPacket(67, 0);
		dea.connector.send(req, SEARCH_ADDRESS);
    }

    /**
     * unicast OGI search - dispatches NOT_FOUND if selected node does not respond within the 500ms timeout
     * @param node - node to unicast search
     */
    public void search(final DEAConnection node) {
        DEAPacket req = new DEAPacket(67, 0);
        // If the node does not reply within 500 ms, NOT_FOUND is dispatched for that node.
        dea.connector.sendWithTimeout(req, node, new Runnable() {
            @Override
            public void run() {
                DEASearchEvent se = new DEASearchEvent(DEASearchEvent.NOT_FOUND, null, null, null);
                se.node = node;
                dispatchEvent(se);
            }
        }, 500);
    }

    /**
     * DEA Search provider destructor - cancel search timer
     */
	public void close() {
        // Once closed, the timer is null, and search() refuses to start again.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

	/* ############# timer task ############### */

    /**
     * DEA Discovery launcher - sends four search packets during timer active
     */
	class SearchTask extends TimerTask {
		/**
		 * Four runs send packets at 0, 500, 1000 and 1500 ms, then the task cancels itself.
		 */
		private int cnt = 4;
		@Override
		public void run() {
			sendSearch();
            if (--cnt <= 0) {
                cancel();
                // Clearing the task lets the next search() start a new discovery.
                DEASearchProvider.this.task = null;
            }
		}
	}

	public void stopSearch() {
    }
}
