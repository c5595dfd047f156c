/*
 * Shows a dialog fragment that tells the user the device is unsupported, built from a fixed layout
 * with a title and one positive button; showUnsupportedDeviceDialog hands it to the inherited
 * showOnce under a fixed tag.
 */
package pl.ixmevan.remote.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import pl.ixmevan.remote.R;

public class UnsupportedDeviceDialogFragment extends AbstractDialogFragment {
	
	/**
	 * Tag passed to showOnce together with each new instance of this fragment.
	 */
	private static final String FRAGMENT_TAG = "unsupportedDevice";

	public static void showUnsupportedDeviceDialog(Activity activity) {
		showOnce(activity, new UnsupportedDeviceDialogFragment(), FRAGMENT_TAG);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Asks the platform to keep this fragment instance across configuration changes such as
    	// rotation.
    	setRetainInstance(true);
		// The inflated view is also stored in the inherited view field; the positive button gets a
		// null listener.
		return createBuilder()
				.setView(view = createView(getActivity()))
				.setTitle(getTitle())
				.setPositiveButton(positiveButtonLabel, null)
				.create();
	}

	protected View createView(Activity ctx) {
		return ctx.getLayoutInflater().inflate(R.layout.dialog_unsupproted_device, null);
	}

}
