/*
 * Connection that simulates a paired node without any network. Resources are read from the app's
 * assets, and history is a fixed series of six points relative to now. Commands only update an
 * in-memory state map and dispatch a DEAStateEvent to registered listeners. Bitmaps and themes go
 * through caching loaders built over this connection with their own factories.
 */
package pl.ixmevan.service;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import pl.ixmevan.dea.client.CachingDEAResourceLoader;
import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.client.DEAClientConnection;
import pl.ixmevan.dea.client.DEAClientConnectionState;
import pl.ixmevan.dea.client.DEAConnectionType;
import pl.ixmevan.dea.client.NodeDetails;
import pl.ixmevan.dea.client.ResourceFactory;
import pl.ixmevan.dea.client.ResourceLoader;
import pl.ixmevan.dea.client.Theme;
import pl.ixmevan.dea.client.ThemeFactory;
import pl.ixmevan.dea.resource.DEAHistoryItem;
import pl.ixmevan.dea.resource.DEAHistoryResource;
import pl.ixmevan.dea.resource.DEAResource;
import pl.ixmevan.dea.resource.LoaderListener;
import pl.ixmevan.dea.state.DEAStateEvent;
import pl.ixmevan.events.EventDispatcher;
import pl.ixmevan.remote.AndroidBitmapFactory;

public class DemoConnection extends EventDispatcher<DEAStateEvent> implements ConnectionManager {

	private ResourceFactory<Object> bitmapFactory = AndroidBitmapFactory.getInstance();

	// TODO: pass serial number and cache/last file read info
	private NodeDetails details = new NodeDetails("demo");
	private AssetManager assetManager;
	private DEAClientConnectionState state = DEAClientConnectionState.PAIRED; // pretend to be paired

	/**
	 * Last value per control id, as a string; getState fills it lazily for LCN.value. ids.
	 */
	private HashMap<String, String> stateMap = new HashMap<String, String>();
	private ResourceLoader<Object> bitmapsLoader;
	private ResourceLoader<Theme> themesLoader;
	private Random rnd = new Random();

	public DemoConnection(Context ctx) {
		this.assetManager = ctx.getAssets();
		details.name = "Demo";

		bitmapsLoader = new CachingDEAResourceLoader<Object>(this, bitmapFactory);
		themesLoader = new CachingDEAResourceLoader<Theme>(this, new ThemeFactory(bitmapFactory));
	}

	@Override
	public void connect() {

	}

	@Override
	public void command(String id, String command) {
		// off... becomes 0, on... becomes 100, toggle becomes 100 when the current state is 0 and
		// 0 otherwise, anything else is stored as sent, and stop is ignored. Example: toggle on an
		// id with no entry reads 0 from getState and stores 100.
		if ("stop".equals(command))
			return;
		if (command.startsWith("off"))
			command = "0";
		else if (command.startsWith("on"))
			command = "100";
		else if (command.startsWith("toggle"))
			command = Integer.toString("0".equals(getState(id)) ? 100 : 0);
		stateMap.put(id, command);
		dispatchEvent(new DEAStateEvent(id, command));
	}

	@Override
	public void stream(String id, boolean active) {
	}

	@Override
	public DEAClientConnection getCurrentConnection() {
		return null;
	}

	@Override
	public String getDeviceId() {
		return "demo";
	}

	@Override
	public DEAConnectionType getType() {
		return null;
	}

	@Override
	public void register(String authToken) {
	}

	@Override
	public void getResource(String path, final LoaderListener<DEAResource> callback) {
		try {
			// AssetManager.open throws for a missing asset, so in that case the callback is never
			// called and the exception is only printed.
			InputStream inputStream = assetManager.open(path);
			if (inputStream != null) {
				DEAResource r = new DEAResource(path);
				try {
					r.content.copyStream(inputStream);
				} finally {
					inputStream.close();
				}
				r.length = r.content.length();
				callback.onLoaded(path, r);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void getHistory(String id, LoaderListener<DEAHistoryResource> listener) {
		Date now = new Date();
		long t = now.getTime();
		ArrayList<DEAHistoryItem> items = new ArrayList<DEAHistoryItem>();
		// Timestamps are now minus 430, 30, 24, 10, 5 and 0 hours; the int product for 430 hours
		// is 1,548,000,000, still below Integer.MAX_VALUE.
		items.add(new DEAHistoryItem(t - 1000 * 60 * 60 * 430, 10));
		items.add(new DEAHistoryItem(t - 1000 * 60 * 60 * 30, 10));
		items.add(new DEAHistoryItem(t - 1000 * 60 * 60 * 24, 20));
		items.add(new DEAHistoryItem(t - 1000 * 60 * 60 * 10, 18));
		items.add(new DEAHistoryItem(t - 1000 * 60 * 60 * 5, 22));
		items.add(new DEAHistoryItem(t - 1000 * 60 * 60 * 0, 15));
		listener.onLoaded(id, new DEAHistoryResource(items));
	}

	@Override
	public void resetNodeState() {
		// UNSUPPORTED
	}

	@Override
	public NodeDetails getDetails() {
		return details;
	}

	/**
	 * @return the state
	 */
	@Override
	public DEAClientConnectionState getState() {
		return state;
	}

	/**
	 * @return the id
	 */
	@Override
	public String getId() {
		return details.id;
	}

	/**
	 * @return the state
	 */
	@Override
	public String getState(String id) {
		// Unknown ids read as 0, except LCN.value. ids, which get a random value on first read and
		// keep it afterwards.
		if (id == null)
			return "0";
		String st = stateMap.get(id);
		if (st == null) {
			if (id.startsWith("LCN.value.")) {
				st = rndTemperature();
				stateMap.put(id, st);
			}
		}
		return st != null ? st : "0";
	}

	private String rndTemperature() {
		// Yields 1180 to 1229, since nextInt(50) returns 0 to 49.
		return Integer.toString(180 + rnd.nextInt(50) + 1000);
	}

	@Override
	public void getBitmap(String path, LoaderListener<Object> callback) {
		bitmapsLoader.getResource(path, callback);
	}

	@Override
	public void getTheme(String path, LoaderListener<Theme> callback) {
		themesLoader.getResource(path, callback);
	}

}
