/*
 * Shows a message dialog whose OK button opens the Play services store page through a market URI.
 * Its title comes from the company name that showOnce puts into the arguments. Because it goes
 * through showOnce under one tag, a second call while a copy is added shows nothing more.
 */
package pl.ixmevan.remote.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import pl.ixmevan.remote.R;

/**
 * Tells the user that push messages need Google Play services; its button opens their store page.
 */
public class GetGooglePlayServicesDialogFragment extends AbstractDialogFragment {

	private static final String FRAGMENT_TAG = "getGooglePlayServices";

	private static final String PLAY_SERVICES_PAGE = "market://details?id=com.google.android.gms";

	public static void showGetGooglePlayServicesDialog(Activity activity) {
		showOnce(activity, new GetGooglePlayServicesDialogFragment(), FRAGMENT_TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Retained so the same fragment instance survives configuration changes.
		setRetainInstance(true);
		// This override gives the positive button its own listener and sets no OnShowListener, so
		// OK opens the page and the dialog also closes as usual.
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
		return messageView(ctx, R.string.get_play_services_message);
	}

}
