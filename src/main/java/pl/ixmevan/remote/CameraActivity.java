/*
 * Full-screen viewer for one camera. onCreate reads a CameraSettings from the intent extras and
 * picks camera mode when it has a URL, or demo mode, which shows a bundled asset image, when it
 * has only an image name. In camera mode the stream starts later, driven by DeaActivity callbacks:
 * onNodeDetails keeps the ConnectionManager and connects, and once the node reports PAIRED the
 * MjpegView is bound to the settings and that connection. The screen is kept on while the activity
 * is in the foreground. A receiver for cloud-service broadcasts is registered in onResume and
 * unregistered in onStop.
 */
package pl.ixmevan.remote;

import android.app.ActionBar;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.client.DEAClientConnectionState;
import pl.ixmevan.dea.client.DEAConnectionType;
import pl.ixmevan.dea.client.DEANodeStatusEvent;
import pl.ixmevan.remote.view.MjpegView;

public class CameraActivity extends DeaActivity {

	public static final int CAMERA_ACTIVITY_CODE = 777;
	public enum CameraType {CT_MJPEG,CT_VIVOTEK,CT_AXIS,CT_JPEG,CT_MOBOTIX};
	private static final String TAG = CameraActivity.class.getName();

	public static final String DATA_SETTINGS = "settings";
	private static final String DATA_NODEID = null;

	private CameraSettings camera;
	private ConnectionManager connection;
	private GestureDetector gestureDetector;


	private boolean isLocal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();

		// The extras must carry a CameraSettings under DATA_SETTINGS; with neither a URL nor an
		// image, no layout is set at all.
		camera = (CameraSettings) intent.getExtras().getSerializable(DATA_SETTINGS);

		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar ab = getActionBar();
		ab.setTitle(camera.getLabel());
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		if (camera.getUrl() != null) {
			initCameraMode();
		} else if (camera.getImage() != null) {
			initDemoMode();
		}
	}

	private void initCameraMode() {
		setContentView(R.layout.activity_camera);

		// The detector is created only in camera mode, and onTouchEvent uses it only outside demo
		// mode.
		gestureDetector = new GestureDetector(this, new CameraGestureDetector(this, camera));
	}

	private void initDemoMode() {
		setContentView(R.layout.activity_camera_demo);
		ImageView iv = (ImageView) findViewById(R.id.image);
		
		try {
			// The asset path is "images/" plus the image name, so image "front.jpg" opens
			// "images/front.jpg"; a missing asset throws IOException, which is only printed and
			// leaves the view empty.
			InputStream ims = getAssets().open("images/"+camera.getImage());
			
			if (ims != null) {
				Bitmap b = BitmapFactory.decodeStream(ims);
				ims.close();
				iv.setImageBitmap(b);
	        } else {
	        	System.err.println("Empty stream!!!!!!");
	        }
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Relies on connection being set; onNodeDetails assigns it before calling connect, so a PAIRED
	 * status coming from that connection finds it.
	 */
	private void setUpMjpeg() {
		MjpegView mv = (MjpegView) findViewById(R.id.mjpegView);
		mv.init(camera, connection);
		mv.startPlayback();
	}


	@Override
	protected void onNodeDetails(ConnectionManager mgr) {
		super.onNodeDetails(mgr);
		this.connection = mgr;
		
		mgr.connect();
	}
	@Override
	protected void onNodeStatus(DEANodeStatusEvent e) {
		super.onNodeStatus(e);
		DEAClientConnectionState state = e.state;
		switch ( state ) {
		// Playback starts only on PAIRED; every other state is left to the base class.
		case PAIRED:
			isLocal = DEAConnectionType.LOCAL.equals(connection.getType());
			setUpMjpeg();
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (broadcastReceiver != null) {
			IntentFilter filter = new IntentFilter("actionFromCloudService");
			registerReceiver(broadcastReceiver, filter);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Screen stays on from onStart (and each onResume) until onPause clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onPause() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP returns to an existing node list instead of stacking a new one, and finish
			// drops this viewer; both the home and back paths use the slide-right animation.
			Intent intent = new Intent(this, NodeListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(isDemo) return super.onTouchEvent(event); else
		return gestureDetector.onTouchEvent(event);
	}
}
