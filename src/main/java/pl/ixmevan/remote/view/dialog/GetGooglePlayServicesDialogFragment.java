package pl.ixmevan.remote.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.Util;

/**
 * Tells the user that push messages need Google Play services; its button opens their store page.
 */
public class GetGooglePlayServicesDialogFragment extends AbstractDialogFragment {

	private static final String FRAGMENT_TAG = "getGooglePlayServices";

	private static final String PLAY_SERVICES_PAGE = "market://details?id=com.google.android.gms";

	public static void showGetGooglePlayServicesDialog(Activity activity) {
		// Reuses a dialog already added under this tag, so repeated calls while one is showing
		// never add a second copy.
		GetGooglePlayServicesDialogFragment f = (GetGooglePlayServicesDialogFragment) activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (f == null) {
			f = new GetGooglePlayServicesDialogFragment();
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
				.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_SERVICES_PAGE)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	protected View createView(Activity ctx) {
		TextView view = new TextView(ctx);
		int padding = Util.px(ctx, 16);
		view.setPadding(padding, padding, padding, padding);
		view.setText(R.string.get_play_services_message);
		return view;
	}

}
