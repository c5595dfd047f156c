/*
 * Keeps one DEAClientConnectionManager per node id and routes events from the shared DEAManager to
 * the right one. Managers come from stored registry nodes in init and from nodes reported by
 * search or by the server; each is indexed by id and by the addresses it was seen at. init
 * registers session, packet and unpair handlers that find the manager by address, then may start
 * the connector and a search. Listeners for node status or details get an immediate event per
 * matching manager before later dispatches, and network changes and destroy start, stop or close
 * the shared DEAManager.
 */
package pl.ixmevan.dea.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import pl.ixmevan.dea.DEAAddress;
import pl.ixmevan.dea.DEAConnection;
import pl.ixmevan.dea.DEAManager;
import pl.ixmevan.dea.DEAPacketEvent;
import pl.ixmevan.dea.DEAProtocol;
import pl.ixmevan.dea.command.DEACommandEvent;
import pl.ixmevan.dea.search.DEASearchEvent;
import pl.ixmevan.dea.server.DEAServerEvent;
import pl.ixmevan.dea.session.DEASession;
import pl.ixmevan.dea.session.DEASessionEvent;
import pl.ixmevan.dea.session.DEASessionState;
import pl.ixmevan.dea.session.SessionRegistry;
import pl.ixmevan.events.EventDispatcher;
import pl.ixmevan.events.EventListener;

public class DEAClient extends EventDispatcher<DEANodeStatusEvent> {


    public DEAManager dea;
    NodeRegistry registry;
    UtilRegistry utilRegistry;
    ResourceFactory<Object> bitmapFactory;
    /**
     * Several addresses can point to one manager: a stored direct host plus each connection the
     * node was found through.
     */
    private HashMap<DEAAddress, DEAClientConnectionManager> nodesByAddress = new HashMap<DEAAddress, DEAClientConnectionManager>();
    private HashMap<String, DEAClientConnectionManager> nodesById = new HashMap<String, DEAClientConnectionManager>();
    /**
     * Addresses added through addDirectConnection; a node found at one of them is typed DIRECT
     * rather than LOCAL.
     */
    private HashSet<String> directAddresses = new HashSet<String>();
    EventDispatcher<DEANodeDetailsEvent> nodeDetailsDispatcher = new EventDispatcher<DEANodeDetailsEvent>();

    private EventListener<DEASearchEvent> onNodeFound = new EventListener<DEASearchEvent>() {

        @Override
        public void onEvent(DEASearchEvent arg0) {
            // Search results have no separate label, so the name is passed as both, and the
            // connection type is left for onNodeFound to choose.
            onNodeFound(arg0.name, arg0.name, arg0.version, arg0.serial, arg0.node, null);
        }

    };

    private EventListener<DEAServerEvent> onServerNodeFound = new EventListener<DEAServerEvent>() {

        @Override
        public void onEvent(DEAServerEvent arg0) {
            // For server-found nodes, name, version and serial come from the stored registry
            // entry, not the event, and the type is set to SERVER.
            NodeDetails details = ((NodeRegistry) dea.registry).loadNode(arg0.node.getId());
            DEAConnection connection = new DEAConnection(arg0.node, true);

            onNodeFound(details.name, details.name, details.version, details.serial, connection, DEAConnectionType.SERVER);

        }

    };

    public DEAClient(NodeRegistry registry, UtilRegistry utilRegistry, ResourceFactory<Object> bitmapFactory) {
        // The registry argument is also installed into the shared DEAManager when it implements
        // SessionRegistry or UtilRegistry; a null bitmap factory is replaced with a
        // NullResourceFactory.
        dea = DEAManager.getInstance();
        if (registry != null && registry instanceof SessionRegistry) {
            dea.registry = (SessionRegistry) registry;
        }
        this.registry = registry;
        if (registry != null && registry instanceof UtilRegistry) {
            dea.utilRegistry = (UtilRegistry) registry;
        }
        this.utilRegistry = utilRegistry;
        this.bitmapFactory = bitmapFactory != null ? bitmapFactory : new NullResourceFactory();
    }

    public void deleteNode(String id) {
        // The id entry and every address entry of its manager go, so events from those addresses
        // reach no deleted manager.
        nodesByAddress.values().removeAll(Collections.singleton(nodesById.remove(id)));
    }

    public void destroy() {
        // Closes the shared DEAManager and forgets every manager and direct address.
        dea.close();
        nodesByAddress.clear();
        nodesById.clear();
        directAddresses.clear();
    }

    public void init() {
        // Treats the network as up, so the connector and a search start at once.
        init(true);
    }

    public void init(boolean networkAvailable) {
        // Discovery events and the server's checked events both end in onNodeFound, which creates
        // or updates the manager for the node.
        dea.search.addEventListener("found", onNodeFound);
        dea.server.addEventListener("checked", onServerNodeFound);

        EventListener<DEASessionEvent> listener;
        dea.session.addEventListener(DEASessionState.CONNECTED.toString(), listener = new EventListener<DEASessionEvent>() {

            @Override
            public void onEvent(DEASessionEvent arg0) {
                // Session events are routed by the session's node address, to the manager indexed
                // under it by onNodeFound or by a stored direct host; with none they are dropped.
                DEAClientConnectionManager mgr = getNode(arg0.session);
                if (mgr != null) mgr.onConnected(arg0);
            }
        });

        dea.session.addEventListener(DEASessionState.PAIRED.toString(), new EventListener<DEASessionEvent>() {

            @Override
            public void onEvent(DEASessionEvent arg0) {
                DEAClientConnectionManager mgr = getNode(arg0.session);
                if (mgr != null) mgr.onPaired(arg0);
            }
        });

        dea.session.addEventListener(DEASessionState.NOT_REGISTERED.toString(), new EventListener<DEASessionEvent>() {

            @Override
            public void onEvent(DEASessionEvent arg0) {
                DEAClientConnectionManager mgr = getNode(arg0.session);
                if (mgr != null) mgr.onNeedsPairing(arg0);
            }
        });

        dea.session.addEventListener(DEASessionState.REGISTER_FAILED.toString(), new EventListener<DEASessionEvent>() {

            @Override
            public void onEvent(DEASessionEvent arg0) {
                DEAClientConnectionManager mgr = getNode(arg0.session);
                if (mgr != null) mgr.onRegisterFailed(arg0);
            }
        });

        dea.session.addEventListener(DEASessionState.REGISTER_FAILED_WRONG_PIN.toString(), new EventListener<DEASessionEvent>() {

            @Override
            public void onEvent(DEASessionEvent arg0) {
                DEAClientConnectionManager mgr = getNode(arg0.session);
                if (mgr != null) mgr.onRegisterFailedWrongPin(arg0);
            }
        });

        dea.session.addEventListener(DEASessionState.REGISTER_FAILED_NO_LICENSES.toString(), new EventListener<DEASessionEvent>() {

            @Override
            public void onEvent(DEASessionEvent arg0) {
                DEAClientConnectionManager mgr = getNode(arg0.session);
                if (mgr != null) mgr.onRegisterFailedNoLicenses(arg0);
            }
        });



        dea.session.addEventListener(DEASessionState.DISCONNECTED.toString(), new EventListener<DEASessionEvent>() {

            @Override
            public void onEvent(DEASessionEvent arg0) {
                DEAClientConnectionManager mgr = getNode(arg0.session);
                if (mgr != null) mgr.onDisconnected(arg0);
            }
        });

        // Packets handled under code 128 are routed by sender address to the manager's
        // onHelloReply.
        dea.connector.addHandler(128, new EventListener<DEAPacketEvent>() {

            @Override
            public void onEvent(DEAPacketEvent arg0) {
                DEAClientConnectionManager mgr = getNode(arg0.address);
                if (mgr != null) mgr.onHelloReply(arg0);
            }
        });
        // An unpair command finds its manager through the session it arrived on.
        dea.command.addEventListener("REM.unpair", new EventListener<DEACommandEvent>() {

            @Override
            public void onEvent(DEACommandEvent arg0) {
                DEAClientConnectionManager mgr = getNode(arg0.session);
                if (mgr != null) mgr.onUnpaired();
            }
        });
        // Stored nodes get a manager without waiting for discovery. Those with a direct host are
        // also indexed by that address, so its sessions can be routed. This runs before the
        // connector starts: a node found first would be stored anew, without its pairing.
        if (registry != null) {
            for (NodeDetails node : registry.listNodes()) {
                String id = node.id;
                DEAClientConnectionManager mgr = getConnectionManager(id);

                // A node that already has a manager only gains an address entry; otherwise a
                // manager is created, indexed under both id and address, and filled from the
                // stored details.
                if (node.directHost != null) {
                    DEAAddress addr = node.getDirectAddress();
                    if (mgr == null) {
                        nodesById.put(id, mgr = new DEAClientConnectionManager(this, id));
                        nodesByAddress.put(addr, mgr);

                        mgr.initFromDetails(node);
                    } else {
                        nodesByAddress.put(addr, mgr);
                    }
                } else if (mgr == null) {
                    nodesById.put(id, mgr = new DEAClientConnectionManager(this, id));

                    mgr.initFromDetails(node);
                }
            }
        }
        // When networkAvailable is false, managers exist but nothing connects until onNetworkUp.
        if (networkAvailable) {
            dea.connector.start();
            dea.search.search();
        }
    }

    public void search() {
        System.out.println("DEAClient.search");
        dea.search.search();
    }

    public void deleteDirectConnection(String id, String host) {
        DEAClientConnectionManager mgr = null;
        if (id != null) {
            mgr = getConnectionManager(id);
        }
        // The address is rebuilt from host and the default port, matching how addDirectConnection
        // built it, so the same entry is removed.
        DEAConnection c = new DEAConnection(host, DEAProtocol.DEA_PORT, false);
        directAddresses.remove(c.getAddress());
        // The stored node loses its direct host only when id names a known manager.
        if (mgr != null) {
            NodeDetails details = registry.loadNode(id);
            details.directHost = null;
            registry.storeNode(details);
        }
    }

    public void addDirectConnection(String id, String host) {
        DEAClientConnectionManager mgr = null;
        if (id != null) {
            mgr = getConnectionManager(id);
        }
        // The host is combined with DEAProtocol.DEA_PORT, recorded as direct and probed with a
        // targeted search; a reply comes back through onNodeFound, which then types it DIRECT.
        DEAConnection c = new DEAConnection(host, DEAProtocol.DEA_PORT, false);
        directAddresses.add(c.getAddress());
        dea.search.search(c);
    }

    private void onNodeFound(String name, String label, String version, String serial, DEAConnection connection, DEAConnectionType connectionType) {
        // The id comes from the connection, so a node found over several paths shares one manager,
        // and the connection itself becomes an address key.
        String id = connection.getId();
        DEAClientConnectionManager mgr = getConnectionManager(id);
        if (mgr == null) {
            nodesById.put(id, mgr = new DEAClientConnectionManager(this, id));
        }
        nodesByAddress.put(connection, mgr);
        // An explicit type, as given for server nodes, wins; otherwise DIRECT if the address was
        // added as direct, else LOCAL. For example a host added with addDirectConnection and then
        // answering the search yields DIRECT.
        DEAConnectionType type = connectionType != null ? connectionType : (directAddresses.contains(connection.getAddress()) ? DEAConnectionType.DIRECT : DEAConnectionType.LOCAL);
        mgr.onNodeFound(connection.public_identity.toHex(), name, label, version, serial, connection, type);
    }

    public DEAClientConnectionManager getConnectionManager(String id) {
        return nodesById.get(id);
    }

    /**
     * A null address or session gives null, which every handler treats as no manager and ignores.
     */
    private DEAClientConnectionManager getNode(DEAAddress address) {
        return address == null ? null : nodesByAddress.get(address);
    }

    private DEAClientConnectionManager getNode(DEASession session) {
        return session == null ? null : getNode(session.node);
    }

    /**
     * Registered with the base dispatcher, then sent current status at once: for a null nodeId one
     * event per known manager, otherwise only that node's event if a manager exists.
     */
    @Override
    public void addEventListener(String nodeId, EventListener<DEANodeStatusEvent> listener) {
        super.addEventListener(nodeId, listener);
        if (nodeId == null) {
            for (DEAClientConnectionManager m : nodesById.values()) {
                listener.onEvent(m.createNodeStatusEvent());
            }
        } else {
            DEAClientConnectionManager m = nodesById.get(nodeId);
            if (m != null) {
                listener.onEvent(m.createNodeStatusEvent());
            }
        }
    }

    /**
     * Same immediate replay as addEventListener but for details events, each built from the
     * manager with a null second argument.
     */
    public void addDetailsEventListener(String nodeId, EventListener<DEANodeDetailsEvent> listener) {
        nodeDetailsDispatcher.addEventListener(nodeId, listener);
        if (nodeId == null) {
            for (ConnectionManager m : nodesById.values()) {
                listener.onEvent(new DEANodeDetailsEvent(m, null));
            }
        } else {
            ConnectionManager m = nodesById.get(nodeId);
            if (m != null) {
                listener.onEvent(new DEANodeDetailsEvent(m, null));
            }
        }
    }

    public void removeDetailsEventListener(String nodeId, EventListener<DEANodeDetailsEvent> listener) {
        nodeDetailsDispatcher.removeEventListener(nodeId, listener);
    }

    public void onNetworkUp() {
        // The connector restarts before managers are told, and a search follows so nodes can be
        // found again.
        dea.connector.start();


        for (DEAClientConnectionManager m : nodesById.values()) {
            m.onNetworkUp();
        }

        dea.search.search();
    }

    public void onNetworkDown() {
        // The connector stops first, then each manager is notified; no search runs here.
        dea.connector.stop();


        for (DEAClientConnectionManager m : nodesById.values()) {
            m.onNetworkDown();
        }
    }

}
