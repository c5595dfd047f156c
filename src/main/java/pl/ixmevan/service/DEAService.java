/*
 * Android bound service that owns the DEAClient and runs its work on a dedicated background
 * HandlerThread. Public methods such as search and addDirectConnection post messages to
 * backgroundHandler, and its callback calls the matching client method on that thread. A
 * connectivity receiver posts network up and down messages the same way. Binding is counted: when
 * the last client unbinds, or when nobody binds after creation, a delayed MSG_STOP on the
 * main-thread handler stops the service after SELFSTOP_TIME milliseconds.
 */
package pl.ixmevan.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import java.util.logging.Logger;

import pl.ixmevan.dea.client.DEAClient;
import pl.ixmevan.dea.client.DEANodeDetailsEvent;
import pl.ixmevan.dea.client.DEANodeStatusEvent;
import pl.ixmevan.dea.client.NodeDetails;
import pl.ixmevan.events.EventListener;
import pl.ixmevan.remote.AndroidBitmapFactory;
import pl.ixmevan.remote.App;

public class DEAService extends Service {

	private static final Logger log = Logger.getLogger(DEAService.class.getName());

	private DEAClient client;

	private ConnectivityManager connectivityManager;

	private String networkSignature;
	private App app;

	private HandlerThread backgroundThread;

	private Handler backgroundHandler;

	private DEABinder mBinder = new DEABinder();

	private int mBindCount;

	/**
	 * Compares a signature of the active network with the last one seen. Null to X posts only up,
	 * X to null posts only down, and X to Y (for example another Wi-Fi SSID) posts down then up,
	 * so the client sees the change as a drop followed by a new network.
	 */
	private BroadcastReceiver connectivityListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String newSignature = getNetworkSignature();
			try {
				if (!TextUtils.equals(networkSignature, newSignature)) {
					if (newSignature == null || networkSignature != null) {
						log.info("networkDown");
						backgroundHandler.sendEmptyMessage(MSG_NETWORK_DOWN);
					}
					networkSignature = newSignature;
					if (networkSignature != null) {
						log.info("networkUp  " + networkSignature);
						backgroundHandler.sendEmptyMessage(MSG_NETWORK_UP);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private String getNetworkSignature() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Only a fully CONNECTED network counts; connecting or disconnecting states give null,
		// which the receiver treats as no network.
		if (networkInfo == null || networkInfo.getDetailedState() != NetworkInfo.DetailedState.CONNECTED)
			return null;
		switch (networkInfo.getType()) {
		case ConnectivityManager.TYPE_ETHERNET:
			return "ethernet:"; // TODO ip/subnet
		case ConnectivityManager.TYPE_WIFI:
			// Wi-Fi includes the SSID, so moving between Wi-Fi networks changes the signature.
			return "wifi:" + ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getSSID();
		case ConnectivityManager.TYPE_WIMAX:
			return "wimax";
		case ConnectivityManager.TYPE_MOBILE:
			return "mobile";
		default:
			return "unknown"; // TODO signature
		}
	};

	public class DEABinder extends Binder {
		public DEAService getService() {
			return DEAService.this;
		}
	}

	/**
	 * Casts to the binder type that onBind returns; any other IBinder throws ClassCastException.
	 */
	public static DEAService get(IBinder serviceBinder) {
		return ((DEAService.DEABinder) serviceBinder).getService();
	}

	// TODO move to events/messages
	private static final int MSG_STOP = 101;
	private static final int MSG_SEARCH = 102;
	private static final int MSG_ADD_DIRECT = 103;
	private static final int MSG_REMOVE_NODE = 104;
	private static final int MSG_CREATE_OR_UPDATE = 105;
	private static final int MSG_NETWORK_UP = 106;
	private static final int MSG_NETWORK_DOWN = 107;
	private static final int MSG_DEL_DIRECT = 108;

	public Handler getBackgroundHandler() {
		return backgroundHandler;
	}

	private static final int SELFSTOP_TIME = 1500;

	@Override
	public IBinder onBind(Intent intent) {
		// Cancels any pending self-stop, so a bind within SELFSTOP_TIME of the last unbind keeps
		// the service alive.
		handler.removeMessages(MSG_STOP);
		mBindCount++;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		onBind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mBindCount--;
		if (mBindCount == 0)
			handler.sendEmptyMessageDelayed(MSG_STOP, SELFSTOP_TIME);
		// Returning true makes the system call onRebind for later binds, and onRebind goes through
		// onBind so the count stays right.
		return true;
	}

	@Override
	public void onDestroy() {
		log.info("onDestroy");
		// Teardown mirrors onCreate: stop receiving broadcasts, destroy the client, then let the
		// background looper exit.
		unregisterReceiver(connectivityListener);
		client.destroy();
		backgroundThread.quit();
		super.onDestroy();
	}

	private Handler handler;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// just to rerun this.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		log.info("onCreate");
		super.onCreate();
		app = (App) getApplication();

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_STOP:
					log.info("stopping myself");
					stopSelf();
					break;
				}
			}
		};

		// Stops the service SELFSTOP_TIME after creation unless onBind cancels it first.
		handler.sendEmptyMessageDelayed(MSG_STOP, SELFSTOP_TIME);
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// The background thread and its handler must exist before the receiver is registered,
		// because the receiver posts to backgroundHandler.
		startBackgroundThread();
		registerReceiver(connectivityListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

	}

	public boolean isNetworkAvailable() {
		return networkSignature != null;
	}

	// TODO: remove
	protected void startBackgroundThread() {
		// run builds and initializes the client on the background thread before super.run prepares
		// the looper. Because of that, getLooper below blocks onCreate until client.init has
		// returned.
		backgroundThread = new HandlerThread("DEAService background thread") {
			@Override
			public void run() {
				client = new DEAClient(app.getRegistry(), app.getRegistry(), AndroidBitmapFactory.getInstance());
				client.init(isNetworkAvailable());
				client.dea.resource.cache = app.resourceCache;
				super.run();
			}
		};
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Every case runs on the background thread, so client calls happen one at a time
				// in message order.
				log.finest("DEAService message:" + msg.what);
				switch (msg.what) {
				case MSG_STOP:
					stopSelf();
					break;
				case MSG_SEARCH:
					client.search();
					break;
				case MSG_ADD_DIRECT: {
					// msg.obj is the {host, port} array built by addDirectConnection; the client takes
					// the node id, unknown here, and the host.
					String[] h = (String[]) msg.obj;
					client.addDirectConnection(null, h[0]);
					break;
				}
				case MSG_DEL_DIRECT: {
					String[] h = (String[]) msg.obj;
					client.deleteDirectConnection(null, h[0]);
					break;
				}
				case MSG_NETWORK_DOWN:
					client.onNetworkDown();
					break;
				case MSG_NETWORK_UP:
					client.onNetworkUp();
					break;
				default:
				}
				return true;
			}
		});
	}

	// TODO code below can be moved to another class, or inherit from it
	public void search() {
		backgroundHandler.sendEmptyMessage(MSG_SEARCH);
	}

	// TODO:implent
	public void addDirectConnection(String host, String port) {
		// Host and port travel as a String array in msg.obj and are unpacked by the MSG_ADD_DIRECT
		// case.
		Message rm = backgroundHandler.obtainMessage(MSG_ADD_DIRECT, new String[] { host, port });
		backgroundHandler.sendMessage(rm);
	}

	// TODO:implent
	public void deleteDirectConnection(String host, String port) {
		Message rm = backgroundHandler.obtainMessage(MSG_DEL_DIRECT, new String[] { host, port });
		backgroundHandler.sendMessage(rm);
	}

	// TODO:implent
	public void removeNode(String id) {
		backgroundHandler.obtainMessage(MSG_REMOVE_NODE, id);
	}

	// TODO:implent
	public void createOrUpdate(NodeDetails details) {
		backgroundHandler.obtainMessage(MSG_CREATE_OR_UPDATE, details);
	}

	public void addDetailsEventListener(String id, EventListener<DEANodeDetailsEvent> nodeDetailsEventListener) {
		client.addDetailsEventListener(id, nodeDetailsEventListener);
	}

	public void removeDetailsEventListener(String id, EventListener<DEANodeDetailsEvent> nodeDetailsEventListener) {
		client.removeDetailsEventListener(id, nodeDetailsEventListener);
	}

	public void addEventListener(String id, EventListener<DEANodeStatusEvent> listener) {
		client.addEventListener(id, listener);
	}

	public void removeEventListener(String id, EventListener<DEANodeStatusEvent> listener) {
		client.removeEventListener(id, listener);
	}

	public DEAClient getClient() {
		return client;
	}

	public void setClient(DEAClient client) {
		this.client = client;
	}

}
