/*
 * Wraps another ConnectionManager so that connecting, commands, registration, resource, bitmap,
 * theme and history loads, stream toggles and state resets run as messages on a background looper.
 * Getters still call the wrapped manager directly on the caller's thread. Loader listeners are
 * wrapped with the second handler before being queued. State events from the wrapped manager are
 * re-posted to that handler's looper and dispatched to listeners registered here. stateSendMap
 * tracks sent commands whose matching state event has not yet arrived.
 */
package pl.ixmevan.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.client.DEAClientConnection;
import pl.ixmevan.dea.client.DEAClientConnectionState;
import pl.ixmevan.dea.client.DEAConnectionType;
import pl.ixmevan.dea.client.NodeDetails;
import pl.ixmevan.dea.client.Theme;
import pl.ixmevan.dea.resource.DEAHistoryResource;
import pl.ixmevan.dea.resource.DEAResource;
import pl.ixmevan.dea.resource.LoaderListener;
import pl.ixmevan.dea.state.DEAStateEvent;
import pl.ixmevan.events.EventDispatcher;
import pl.ixmevan.events.EventListener;

public class NodeConnection implements ConnectionManager {

	private static final int MSG_CONNECT = 1;
	private static final int MSG_SEND_CMD = 2;
	private static final int MSG_REGISTER = 3;
	private static final int MSG_GET_RESOURCE = 4;
	private static final int MSG_GET_BITMAP = 5;
	private static final int MSG_GET_THEME = 6;
	private static final int MSG_GET_HISTORY = 7;
	private static final int MSG_STREAM = 8;
	private static final int MSG_DISPATCH_STATE = 101;
	private static final int MSG_RESET_NODE_STATE = 20;
	
	private ConnectionManager mgr;
	
	private Handler backgroundHandler;

	private Handler handler;
	
	private EventDispatcher<DEAStateEvent> dispatcher = new EventDispatcher<DEAStateEvent>();
	
	/**
	 * Maps a command id to the time it was sent. An entry is added after the background thread
	 * sends a command, and removed when a state event whose type equals that id arrives. For
	 * example, command("x", "1") stores x with the send time, and the next event of type x clears
	 * it.
	 */
	public HashMap<String,Long> stateSendMap = new HashMap<>();
	
	public NodeConnection(ConnectionManager mgr, Looper background, Looper handlerLooper ) {
		this.mgr = mgr;
		backgroundHandler = new BackgroundHandler( background );
		handler = new Handler( handlerLooper );

		// Registered once on the wrapped manager with a null type; it clears the matching
		// stateSendMap entry on the reporting thread before the event is handed to the handler.
		mgr.addEventListener( null, new EventListener<DEAStateEvent>() {
			
			@Override
			public void onEvent(final DEAStateEvent event) {
				Long sendTime = stateSendMap.get( event.type );
				if ( sendTime != null ) {
					stateSendMap.remove( event.type );
				}
				// Events are re-dispatched on the handler's looper
				handler.post( new Runnable() {
					
					@Override
					public void run() {
						dispatcher.dispatchEvent( event );
						
					}
				} );
			}
		} );
	}
	
	@Override
	public void connect() {
		backgroundHandler.sendEmptyMessage( MSG_CONNECT );
	}

	/**
	 * The command and its parameters travel as a two-element String array, read back by index in
	 * BackgroundHandler. Messages on one looper run in the order sent, so a command queued after
	 * connect() runs after the connect call.
	 */
	@Override
	public void command(String cmd, String params) {
		backgroundHandler.sendMessage( backgroundHandler.obtainMessage( MSG_SEND_CMD, new String[]{cmd, params} ) );
		
	}

	@Override
	public void register(String msgId) {
		Message msg = backgroundHandler.obtainMessage( MSG_REGISTER, msgId );
		msg.setData( new Bundle() );
		backgroundHandler.sendMessage( msg );
	}

	@Override
	public void getResource(String url, LoaderListener<DEAResource> req) {
		// The listener is wrapped with handler here, on the caller's thread, so the background
		// thread receives only the adapter and never the listener the caller passed.
		Message msg = backgroundHandler.obtainMessage( MSG_GET_RESOURCE, new Object[]{ url, new LoaderListenerHandlerAdapter( handler, req ) } );
		backgroundHandler.sendMessage( msg );
		
	}
	
	@Override
	public void getBitmap(String url, LoaderListener<Object> req) {
		Message msg = backgroundHandler.obtainMessage( MSG_GET_BITMAP, new Object[]{ url, new LoaderListenerHandlerAdapter( handler, req ) } );
		backgroundHandler.sendMessage( msg );
		
	}	

	@Override
	public void getTheme(String url, LoaderListener<Theme> req) {
		Message msg = backgroundHandler.obtainMessage( MSG_GET_THEME, new Object[] { url, new LoaderListenerHandlerAdapter( handler, req ) } );
		backgroundHandler.sendMessage( msg );
	}

	@Override
	public void getHistory(String url, LoaderListener<DEAHistoryResource> req) {
		Message msg = backgroundHandler.obtainMessage( MSG_GET_HISTORY, new Object[]{ url, new LoaderListenerHandlerAdapter( handler, req ) } );
		backgroundHandler.sendMessage( msg );
		
	}
	
	
	@Override
	public NodeDetails getDetails() {
		return mgr.getDetails();
	}

	@Override
	public DEAClientConnectionState getState() {
		return mgr.getState();
	}

	@Override
	public String getId() {
		return mgr.getId();
	}

	/**
	 * Listeners are kept in this object's own dispatcher, not on the wrapped manager, so they see
	 * events only after the re-post to handler.
	 */
	@Override
	public void addEventListener(String type, EventListener<DEAStateEvent> listener) {
		dispatcher.addEventListener( type, listener );
	}

	@Override
	public void removeEventListener(String type, EventListener<DEAStateEvent> listener) {
		dispatcher.removeEventListener( type, listener );
	}

	@Override
	public String getState(String name) {
			return mgr.getState( name );
	}


	@Override
	public DEAConnectionType getType() {
		return mgr.getType();
	}


	@Override
	public void stream(String id, boolean s) {
		// The flag is boxed into the Object array and unboxed again by BackgroundHandler when
		// passed to the wrapped manager.
		backgroundHandler.sendMessage( backgroundHandler.obtainMessage( MSG_STREAM, new Object[] { id, Boolean.valueOf(s) }  ) );
		
	}

	/**
	 * Runs on the background looper and unpacks each message's obj using the same layout its
	 * sender built; what values without a case are ignored.
	 */
	class BackgroundHandler extends Handler {

		public BackgroundHandler(Looper looper) {
			super( looper );
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT:
				mgr.connect();
				break;
			case MSG_SEND_CMD: {
				String[] sp = (String[]) msg.obj;
				String id = sp[0];
				String part = sp[1];
				mgr.command( id, part );
				stateSendMap.put( id, Long.valueOf(System.currentTimeMillis() ) );
				break;
			}
			case MSG_REGISTER: {
				String id = (String) msg.obj;
				mgr.register( id );
				break;
			}
			case MSG_GET_RESOURCE: {
				Object[] g = (Object[]) msg.obj;
				mgr.getResource( (String) g[0], (LoaderListener<DEAResource>) g[1] );
				break;
			}
			case MSG_GET_BITMAP: {
				Object[] g = (Object[]) msg.obj;
				mgr.getBitmap( (String) g[0], (LoaderListener<Object>) g[1] );
				break;
			}			
			case MSG_GET_THEME: {
				Object[] g = (Object[]) msg.obj;
				mgr.getTheme( (String) g[0], (LoaderListener<Theme>) g[1] );
				break;
			}
			case MSG_GET_HISTORY: {
				Object[] g = (Object[]) msg.obj;
				mgr.getHistory( (String) g[0], (LoaderListener<DEAHistoryResource>) g[1] );
				break;
			}	
			case MSG_STREAM: {
				Object[] g = (Object[]) msg.obj;
				mgr.stream( (String) g[0], (Boolean) g[1] );
				break;
			}
			case MSG_RESET_NODE_STATE:
				mgr.resetNodeState();
				break;
			}
		}
	}
	
	@Override
	public DEAClientConnection getCurrentConnection() {
		return mgr.getCurrentConnection();
	}

	/**
	 * Queued like the other actions, so a reset runs only after any commands or loads already
	 * waiting on the background looper.
	 */
	@Override
	public void resetNodeState() {
		
			Message msg = backgroundHandler.obtainMessage(MSG_RESET_NODE_STATE);
			backgroundHandler.sendMessage(msg);
		
	}

    @Override
    public String getDeviceId() {
        return mgr.getDeviceId();
    }

}
