/*
 * Process-wide holder that builds the DEA services, each given a reference back to this manager.
 * getInstance creates the single instance on first use and rebuilds all services whenever
 * initialized is false, so calling it after close yields a fresh connector and providers. close
 * stops the connector and closes search, and registerShutdownHook runs close when the JVM exits.
 */
package pl.ixmevan.dea;

import pl.ixmevan.dea.client.UtilRegistry;
import pl.ixmevan.dea.command.DEACommandProvider;
import pl.ixmevan.dea.resource.DEAResourceProvider;
import pl.ixmevan.dea.retransmission.DEATimeoutManager;
import pl.ixmevan.dea.search.DEASearchProvider;
import pl.ixmevan.dea.server.DEAServerProvider;
import pl.ixmevan.dea.session.DEASessionProvider;
import pl.ixmevan.dea.session.SessionRegistry;
import pl.ixmevan.dea.state.DEAStateProvider;

public class DEAManager {

	public boolean initialized;

	private static DEAManager instance = null;

	public DEAConnector connector;
	public DEASearchProvider search;
	public DEASessionProvider session;
	public DEACommandProvider command;
	public DEAStateProvider state;
	public SessionRegistry registry;
	public DEAResourceProvider resource;
	public DEAServerProvider server;
	public DEATimeoutManager timeout;
	public UtilRegistry utilRegistry;

	public static DEAManager getInstance() {
		if (instance == null) {
			instance = new DEAManager();
		}
		if (!instance.initialized) {
			instance.initialize();
		}
		return instance;
	}

	private DEAManager() {
	}

	private void initialize() {

		// The connector reads timeout only inside sendWithTimeout and clearTimeout, so timeout can
		// be created last.
		connector = new DEAConnector(this);
		search = new DEASearchProvider(this);
		session = new DEASessionProvider(this);
		command = new DEACommandProvider(this);
		state = new DEAStateProvider(this);
		resource = new DEAResourceProvider(this);
		server = new DEAServerProvider(this);
		timeout = new DEATimeoutManager(this);
		initialized = true;
	}

	public void close() {
		if (connector != null) {
			connector.stop();
		}
		if (search != null) {
			search.close();
		}
		// The next getInstance call reinitializes, replacing every service object.
		initialized = false;
	}

	public void registerShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				close();
			}
		});
	}

}
