package pl.ixmevan.remote.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import pl.ixmevan.remote.R;

public class UnsupportedDeviceDialogFragment extends AbstractDialogFragment {
	
	private static final String FRAGMENT_TAG = "unsupportedDevice";

	public static void showUnsupportedDeviceDialog(Activity activity) {
		// Reuses a dialog already added under this tag, so repeated calls while one is showing
		// never add a second copy.
		UnsupportedDeviceDialogFragment f = (UnsupportedDeviceDialogFragment) activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (f == null) {
			f = new UnsupportedDeviceDialogFragment();
			f.setArguments(createBundle(activity.getResources().getString(R.string.company_name)));
			// show commits a fragment transaction, which can throw once the activity state is
			// saved; the failure is only logged.
			try {
				f.show(activity.getFragmentManager(), FRAGMENT_TAG);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Retained so the same fragment instance survives configuration changes.
    	setRetainInstance(true);
		return createBuilder()
				.setView(view = createView(getActivity()))
				.setTitle(getTitle())
				.setPositiveButton(positiveButtonLabel, null)
				.create();
	}

	protected View createView(Activity ctx) {
		View view = ctx.getLayoutInflater().inflate(R.layout.dialog_unsupproted_device, null);
		return view;
	}

}
