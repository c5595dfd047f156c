package pl.ixmevan.remote.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import pl.ixmevan.remote.PageFragmentActivity;
import pl.ixmevan.remote.R;
import pl.ixmevan.remote.Util;

/**
 * A dialog fragment around a view built by the subclass, titled from its arguments. The positive
 * button closes the dialog only when onPositiveButton returns true.
 */
public abstract class AbstractDialogFragment extends DialogFragment {

	/**
	 * The same key the controls' bundles carry their label under, so their label is the title.
	 */
	private static final String TITLE = "label";

	protected View view;

	protected String positiveButtonLabel;

	public static Bundle createBundle(String title) {
		Bundle bundle = new Bundle();
		bundle.putString(TITLE, title);
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		positiveButtonLabel = getActivity().getString(android.R.string.ok);
	}

	/**
	 * Shows the fragment, titled with the company name, unless one is already added under the tag:
	 * repeated calls while one is showing never add a second copy.
	 */
	protected static void showOnce(Activity activity, AbstractDialogFragment f, String tag) {
		if (activity.getFragmentManager().findFragmentByTag(tag) == null) {
			f.setArguments(createBundle(activity.getResources().getString(R.string.company_name)));
			// show commits a fragment transaction, which can throw once the activity state is
			// saved; the failure is only logged.
			try {
				f.show(activity.getFragmentManager(), tag);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A padded text view holding the message, the view of a dialog that only tells something.
	 */
	protected static View messageView(Activity ctx, int message) {
		TextView view = new TextView(ctx);
		int padding = Util.px(ctx, 16);
		view.setPadding(padding, padding, padding, padding);
		view.setText(message);
		return view;
	}

	protected String getTitle() {
		return getArguments() != null ? getArguments().getString(TITLE) : null;
	}

	protected AlertDialog.Builder createBuilder() {
		return new AlertDialog.Builder(getActivity());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog dialog = createBuilder()
				.setView(view = createView(getActivity()))
				.setTitle(getTitle())
				.setPositiveButton(positiveButtonLabel, null)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		// The button's own listener would always dismiss, so it is replaced once the dialog shows.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface d) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (onPositiveButton()) {
							dismiss();
						}
					}
				});
			}
		});
		return dialog;
	}

	protected abstract View createView(Activity ctx);

	/**
	 * Returns false to keep the dialog open.
	 */
	protected boolean onPositiveButton() {
		return true;
	}

	/**
	 * Sends the command to the base of the page this dialog is shown in.
	 */
	protected void send(String channel, String value) {
		((PageFragmentActivity) getActivity()).getConnection().command(channel, value);
	}

}
