/*
 * Hosts a menu page and, unless the only_menu preference is set, a screen page for one remote
 * node, and shows one of them depending on orientation. Connection and service events come in
 * through listeners and are passed as messages to the activity's handler. handleMessage then
 * applies state changes and shows or hides the rx/tx status icons. onNodeDetails points the
 * connection wrapper at the node, and onNodeStatus then drives pairing dialogs, the return to the
 * node list and the fragments' onPaired calls. Service listeners are added in onServiceConnected
 * and removed in onServiceDisconnected, which onPause also calls, so they are dropped whenever the
 * activity pauses.
 */
package pl.ixmevan.remote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;

import pl.ixmevan.dea.DEAConnectorEvent;
import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.client.ConnectionManagerWrapper;
import pl.ixmevan.dea.client.DEAClientConnectionState;
import pl.ixmevan.dea.client.DEANodeStatusEvent;
import pl.ixmevan.dea.command.DEACommandEvent;
import pl.ixmevan.dea.resource.DEAResourceEvent;
import pl.ixmevan.dea.state.DEAStateEvent;
import pl.ixmevan.events.Event;
import pl.ixmevan.events.EventListener;
import pl.ixmevan.remote.view.dialog.PinDialog;
import pl.ixmevan.service.DemoConnection;

public class PageFragmentActivity extends DeaActivity implements PinDialog.PinDialogCallback,
		EventListener<DEAConnectorEvent> {

	/**
	 * Handler message codes. EVENT_STATE carries a DEAStateEvent. The rx/tx codes carry a non-null
	 * object to show their icon and a null one to hide it.
	 */
	public static final int EVENT_CONFIG_LOADED = 11;
	public static final int EVENT_SHOW_WAIT_INDICATOR = 12;
	public static final int EVENT_STATE = 10;
	public static final int EVENT_SHOW_TX = 70;
	public static final int EVENT_SHOW_RX = 71;
	protected ViewGroup content;

	protected boolean isResuming;

	protected boolean isShortcut;

	protected boolean isOnlyMenu;

	protected ConnectionManagerWrapper connection = new ConnectionManagerWrapper();

	private MenuFragment menuFragment;

	private ScreenFragment screenFragment;

	protected DEAClientConnectionState nodeState;

	private String nodeStateText;

	private String nodeName;

	protected boolean connected;

	private MessageCommandEventListener msgCmdListener = new MessageCommandEventListener();
	
	private AbstractPageFragment activeFragment;


	/**
	 * Told about every layout change in showHideFragments. Entries come from
	 * registerOnConfigChangeAdapter or from an adapter's view attaching, and the list does not
	 * filter duplicates.
	 */
	private ArrayList<OnConfigChangeAdapter> configChangeListeners = new ArrayList<OnConfigChangeAdapter>();

	protected View rx;

	protected View tx;

	private EventListener<DEAStateEvent> stateEventListener = new EventListener<DEAStateEvent>() {

		@Override
		public void onEvent(DEAStateEvent event) {
			// Passes the event to the handler so that onStateChange runs inside handleMessage
			// rather than in the listener call.
			handler.obtainMessage(EVENT_STATE, event).sendToTarget();
		}
	};

	/**
	 * Removes the listeners added in onServiceConnected, plus the state listener, before the base
	 * class handles the disconnect. The service must still be set, because each removal goes
	 * through service.getClient().
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		connection.removeEventListener(null, stateEventListener);
		service.getClient().dea.resource.removeEventListener("updated", resourceUpdatedListener);
		
		service.getClient().dea.connector.removeEventListener("rx", this);
		
		service.getClient().dea.connector.removeEventListener("tx", this);
		service.getClient().dea.command.removeEventListener("C.REMOTE.message", msgCmdListener);
		super.onServiceDisconnected(name);
	}

	/**
	 * Calls onConfigChanged right away so the adapter starts in step with the current layout.
	 * Returns the same adapter so it can be kept and later unregistered.
	 */
	public OnConfigChangeAdapter registerOnConfigChangeAdapter(OnConfigChangeAdapter adapter) {
		configChangeListeners.add(adapter);
		adapter.onConfigChanged();
		return adapter;
	}

	public void unregisterOnConfigChangeAdapter(OnConfigChangeAdapter adapter) {
		configChangeListeners.remove(adapter);
	}

	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {

		case EVENT_STATE:
			onStateChange((DEAStateEvent) msg.obj);
			return true;

		case EVENT_CONFIG_LOADED:
			setConnectionState(true);
			return true;
			
		case EVENT_SHOW_TX:
			// rx and tx stay null until the options menu has been created, so messages that arrive
			// earlier are ignored.
			if(tx != null)
				tx.setVisibility(msg.obj == null ? View.INVISIBLE : View.VISIBLE);
			return true;
			
		case EVENT_SHOW_RX:
			if(rx != null)
				rx.setVisibility(msg.obj == null ? View.INVISIBLE : View.VISIBLE);
			return true;
		}

		// Any code not matched above is left to the base activity.
		return super.handleMessage(msg);
	}

	/**
	 * Returns only the fragments that exist, menu first. screenFragment is null when only_menu is
	 * set, so callers can loop over the result without null checks.
	 */
	private AbstractPageFragment[] getFragments() {
		if (menuFragment != null) {
			if (this.screenFragment != null) {
				return new AbstractPageFragment[] { menuFragment, screenFragment };
			} else {
				return new AbstractPageFragment[] { menuFragment };
			}

		} else if (this.screenFragment != null) {
			return new AbstractPageFragment[] { screenFragment };

		}
		return new AbstractPageFragment[] {};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isShortcut = getIntent().getFlags() > 0;
		isResuming = false;

		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);

		// Read only here, so a change to this preference takes effect the next time the activity
		// is created.
		isOnlyMenu = defaults.getBoolean("only_menu", false);

		setContentView(R.layout.page);

		// Must follow setContentView, because showHideFragments looks up each fragment's root view
		// by id.
		setupContentView();

	}

	@Override
	protected void onStart() {
		super.onStart();
		content = (ViewGroup) findViewById(R.id.content);
		// Each start begins disconnected, so the fragments show their wait indicator until
		// EVENT_CONFIG_LOADED is handled.
		setConnectionState(false);

		// In demo mode a DemoConnection is used as the node and a PAIRED status is fed in
		// directly. This runs the same path that a real pairing takes.
		if (isDemo) {
			onNodeDetails(new DemoConnection(this));
			onNodeStatus(new DEANodeStatusEvent(nodeId, DEAClientConnectionState.PAIRED, null));
		}

		// prevent screen from dimming
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_screen_on", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered here and unregistered in onPause, so the two calls stay
		// balanced across resume/pause cycles.
		if (broadcastReceiver != null) {
			IntentFilter intFil = new IntentFilter("actionFromCloudService");
			registerReceiver(broadcastReceiver, intFil);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
		// Detaches the service listeners on every pause. The component name is only passed through
		// to the base class.
		if (service != null)
			onServiceDisconnected(new ComponentName("pl.ixmevan.remote",
					"pl.ixmevan.service.DEAService"));

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		finish();
		finishActivity(Activity.RESULT_CANCELED);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.base_status, menu);

		// The status action view holds the rx and tx icons. Both start hidden until traffic events
		// make them blink.
		View status = menu.findItem(R.id.action_status).getActionView();
		rx = status.findViewById(R.id.rx);
		tx = status.findViewById(R.id.tx);
		rx.setVisibility(View.INVISIBLE);
		tx.setVisibility(View.INVISIBLE);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			startNodeListActivity();
			return true;

		default:
			return super.onOptionsItemSelected(item);

		}

	}

	/**
	 * CLEAR_TOP brings back an existing node list instead of stacking a new one. The list receives
	 * dontAutoConnect=true, and this activity finishes after the slide transition.
	 */
	private void startNodeListActivity() {
		Intent myIntent = new Intent(PageFragmentActivity.this, NodeListActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.putExtra("dontAutoConnect", true);
		PageFragmentActivity.this.startActivity(myIntent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		PageFragmentActivity.this.finish();
	}

	/**
	 * The shared wrapper is pointed at the node before connecting, so that fragments and pairing
	 * calls made through connection reach this node. The state listener is registered under
	 * nodeId.
	 */
	@Override
	protected void onNodeDetails(ConnectionManager node) {
		super.onNodeDetails(node);
		connection.setTarget(node);
		node.connect();
		nodeName = node.getDetails().name;
		node.addEventListener(nodeId, stateEventListener);
		updateSubtitle();
	}

	private void showPairingDialog(int msgResId) {

		// Does nothing while the activity is finishing, so no dialog is shown on a window that is
		// going away.
		if (isFinishing())
			return;

		String message = getResources().getString(msgResId);
		new PinDialog(this, this, message).show();
	}

	@Override
	protected void onNodeStatus(DEANodeStatusEvent evt) {
		super.onNodeStatus(evt);
		// Saved before the update so that DELETED only leaves the page if an earlier status had
		// been recorded, not when DELETED is the first status seen.
		String prevStatusText = nodeStateText;
		super.onNodeStatus(evt);
		nodeState = evt.state;
		nodeStateText = evt.toString();
		updateSubtitle();

		// For example, REGISTER_FAILED_WRONG_PIN reopens the PIN dialog with the wrong-pin text.
		// The code entered there comes back through onCodeEntered to connection.register.
		switch (nodeState) {
		case REGISTER_FAILED:
		case CONNECTED_NEEDS_PAIRING:
			showPairingDialog(R.string.pairing_prompt);
			break;

		case REGISTER_FAILED_WRONG_PIN:
			showPairingDialog(R.string.pairing_wrong_pin);
			break;

		case REGISTER_FAILED_NO_LICENSES:
			showPairingDialog(R.string.pairing_no_licenses);
			break;

		case DELETED:
			if (prevStatusText != null) {
				System.out.println("################ deleted - startNodeListActivity");
				startNodeListActivity();
			}
			break;

		case PAIRED:
			// Stores this node as the last one paired. commit writes synchronously, before the
			// fragments react to onPaired.
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putString("lastNodeId", nodeId);
			editor.commit();

			for (AbstractPageFragment f : getFragments()) {
				f.onPaired();
			}
			break;

		case DISCONNECTED:
			setConnectionState(false);
			break;
		}
	}

	/**
	 * The menu fragment is always created. nodeState is set only by onNodeStatus, so the PAIRED
	 * check covers a pairing recorded before this method runs.
	 */
	private void setupContentView() {
		menuFragment = new MenuFragment(this);
		if (!isOnlyMenu) {
			screenFragment = new ScreenFragment(this);
		}
		showHideFragments();
		if (DEAClientConnectionState.PAIRED.equals(nodeState)) {
			for (AbstractPageFragment f : getFragments()) {
				f.onPaired();
			}
		}
	}

	private void showHideFragments() {
		// Landscape shows the screen fragment unless only_menu is set; otherwise the menu is
		// active, and the action bar appears only with the menu. For example, in portrait with
		// both fragments, the menu root becomes VISIBLE and the display root INVISIBLE.
		this.activeFragment = !isOnlyMenu && isLandscape ? screenFragment : menuFragment;

		if(activeFragment == menuFragment)
			getActionBar().show();
		else 
			getActionBar().hide();
		
		for (AbstractPageFragment fragment : getFragments()) {
			
			final ViewGroup view = (ViewGroup) findViewById(fragment
					.getFragmentRootId());
			view.setVisibility(fragment.equals(activeFragment) ? View.VISIBLE : View.INVISIBLE);
		}
		// Listeners run after the visibility changes, so they see the new layout.
		for (OnConfigChangeAdapter l : configChangeListeners) {
			l.onConfigChanged();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// While an overlay is open, only the overlay is told about the rotation. Fragment
		// switching waits until back closes the overlay and calls showHideFragments.
		if (pageOverlay != null) {
			pageOverlay.onOrientationChanged(!isLandscape);
		} else {
			activeFragment = !isOnlyMenu && isLandscape ? screenFragment : menuFragment;
			showHideFragments();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open overlay first and restores the title that showPageOverlay saved.
		// Only when no overlay is open can the active fragment consume back, before the default
		// behaviour runs.
		if (pageOverlay != null) {
			pageOverlay.onBackPressed();
			setTitle(pageOverlayPreviousTitle);
			pageOverlay = null;
			pageOverlayPreviousTitle = null;
			showHideFragments();
			return;
		}
		boolean backConsumed = activeFragment.onBackPressed();
		if (!backConsumed) {
			super.onBackPressed();
		}
	}

	public static Intent getIntent(String nodeId) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setClassName("pl.ixmevan.remote", PageFragmentActivity.class.getName());
		i.setData(Uri.parse("ixmevan://" + nodeId));
		return i;
	}

	@Override
	public void onCodeEntered(boolean success, String code) {
		if (success) {
			connection.register(code);
		} else {
			startNodeListActivity();
		}
	}

	/**
	 * The wait indicator is shown exactly while the activity is not connected.
	 */
	protected void setConnectionState(boolean connected) {
		this.connected = connected;
		for (AbstractPageFragment f : getFragments()) {
			f.showWaitIndicator(!connected);
		}
	}

	@Override
	public void onEvent(DEAConnectorEvent event) {
		if (event.type.equals("rx")) {
			blinkIndicator(EVENT_SHOW_RX);
		}
		if (event.type.equals("tx")) {
			blinkIndicator(EVENT_SHOW_TX);
		}
	}

	/**
	 * Clears pending messages with this code so that events close together keep the icon lit. The
	 * show message carries a non-null object, and the empty message 300 ms later has a null obj
	 * and hides the icon, so each new event restarts the 300 ms.
	 */
	private void blinkIndicator(int which) {
		handler.removeMessages(which);
		handler.sendMessage(handler.obtainMessage(which, Boolean.valueOf(true)));
		handler.sendEmptyMessageDelayed(which, 300);

	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		
		this.service.getClient().dea.resource.addEventListener("updated", resourceUpdatedListener);

		this.service.getClient().dea.connector.addEventListener("rx", this);
		
		this.service.getClient().dea.connector.addEventListener("tx", this);
		this.service.getClient().dea.command.addEventListener("C.REMOTE.message", msgCmdListener);
	}

	EventListener<Event> resourceUpdatedListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event evt) {

			DEAResourceEvent event = (DEAResourceEvent) evt;

			// Ignores updates from other nodes by comparing the connection id with the hex public
			// identity of the event's node.
			if (!connection.getId().equals(event.session.node.public_identity.toHex()))
				return;

			// remote.xml is loaded into the menu fragment and display.xml into the screen
			// fragment.
			if (event.path.equals("remote.xml")) {
				connection.getResource(event.path, menuFragment);
			}
			if (event.path.equals("display.xml")) {
				connection.getResource(event.path, screenFragment);
			}
		}

	};
	private PageOverlay pageOverlay;
	private String pageOverlayPreviousTitle;

	public ConnectionManager getConnection() {
		return connection;
	}

	/**
	 * Slides the overlay in from the right by placing it one view width to the right and animating
	 * back to zero. Saves the current title so that onBackPressed can restore it.
	 */
	public void showPageOverlay(PageOverlay f) {
		final View view = f.getView();
		this.pageOverlay = f;
		view.setTranslationX(view.getWidth());
		view.setVisibility(View.VISIBLE);
		view.animate().translationX(0);
		pageOverlayPreviousTitle = (String) getTitle();
		setTitle(f.getLabel());

	}

	private void updateSubtitle() {
	}

	/**
	 * Used as a view's attach-state listener: it joins the activity's list while the view is in a
	 * window and gets an immediate onConfigChanged on attach. The view's context must be a
	 * PageFragmentActivity for the cast to succeed.
	 */
	public static abstract class OnConfigChangeAdapter implements
			View.OnAttachStateChangeListener {

		public abstract void onConfigChanged();

		@Override
		public final void onViewAttachedToWindow(View v) {
			PageFragmentActivity act = (PageFragmentActivity) v.getContext();
			act.configChangeListeners.add(this);
			onConfigChanged();
		}

		@Override
		public final void onViewDetachedFromWindow(View v) {
			PageFragmentActivity act = (PageFragmentActivity) v.getContext();
			act.configChangeListeners.remove(this);
		}

	}

	/**
	 * Turns a C.REMOTE.message command into an actionFromCloudService broadcast with the alert
	 * text, the node label and notification id 0. This is the same action that the receiver
	 * registered in onResume filters on.
	 */
	private class MessageCommandEventListener implements EventListener<DEACommandEvent> {

		public void onEvent(DEACommandEvent evt) {

			Intent intent = new Intent();
			intent.setAction("actionFromCloudService");
			intent.putExtra("alert", evt.message);
			intent.putExtra("label", app.getNodeLabel(evt.session));
			intent.putExtra("notificationId", 0);
			sendBroadcast(intent);

		}
	};

}
