package pl.ixmevan.remote.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * An alert dialog around a view built by the subclass. The positive button closes the dialog only
 * when onPositiveButton returns true, so a subclass can keep it open to correct the input.
 */
public abstract class AbstractDialog {

	protected final Activity activity;

	/**
	 * Shown as the dialog title; null shows none.
	 */
	protected String title;

	public AbstractDialog(Activity activity) {
		this.activity = activity;
	}

	protected abstract View createView(Activity ctx);

	/**
	 * Returns false to keep the dialog open.
	 */
	protected boolean onPositiveButton() {
		return true;
	}

	protected AlertDialog.Builder createBuilder() {
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(createView(activity))
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null);
	}

	public void createAndShow(String title) {
		this.title = title;
		show();
	}

	public void show() {
		final AlertDialog dialog = createBuilder().create();
		// The button's own listener would always dismiss, so it is replaced once the dialog shows.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface d) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (onPositiveButton()) {
							dialog.dismiss();
						}
					}
				});
			}
		});
		dialog.show();
	}

}
