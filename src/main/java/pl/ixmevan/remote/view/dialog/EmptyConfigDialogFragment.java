package pl.ixmevan.remote.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import pl.ixmevan.remote.R;

/**
 * Tells the user that the base has an empty configuration, titled with the company name.
 */
public class EmptyConfigDialogFragment extends AbstractDialogFragment {

	/**
	 * Used by the framework when it re-creates the fragment; the title is then in the arguments.
	 */
	public EmptyConfigDialogFragment() {
	}

	public EmptyConfigDialogFragment(String companyName) {
		setArguments(createBundle(companyName));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createBuilder()
				.setView(view = createView(getActivity()))
				.setTitle(getTitle())
				.setPositiveButton(positiveButtonLabel, null)
				.create();
	}

	protected View createView(Activity ctx) {
		return messageView(ctx, R.string.empty_config_message);
	}

}
