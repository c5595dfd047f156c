/*
 * Activity that only shows the activity_screen layout; onPostCreate just calls the superclass.
 */
package pl.ixmevan.screen;

import android.app.Activity;
import android.os.Bundle;

import pl.ixmevan.remote.R;

public class ScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
}
