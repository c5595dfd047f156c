package pl.ixmevan.remote.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import pl.ixmevan.remote.R;

/**
 * Asks for a PIN and hands it to the callback. OK reports it as accepted; cancel, by button or
 * back key, reports accepted = false with no code.
 */
public class PinDialog extends AbstractDialog {

	public interface PinDialogCallback {
		void onCodeEntered(boolean accepted, String code);
	}

	private final PinDialogCallback callback;
	private final String message;
	private EditText pinView;

	public PinDialog(Activity ctx, PinDialogCallback callback) {
		this(ctx, callback, null);
	}

	/**
	 * The message, e.g. why the PIN is asked again, shows above the PIN field.
	 */
	public PinDialog(Activity ctx, PinDialogCallback callback, String message) {
		super(ctx);
		this.callback = callback;
		this.message = message;
		this.title = ctx.getString(R.string.pin_title);
	}

	/**
	 * Shows a toast when the entered code does not match the expected one.
	 */
	public static boolean validatePin(Context ctx, String expectedCode, String enteredCode) {
		boolean ok = expectedCode.equals(enteredCode);
		if (!ok) {
			Toast.makeText(ctx, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
		}
		return ok;
	}

	@Override
	protected View createView(Activity ctx) {
		pinView = new EditText(ctx);
		pinView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		return pinView;
	}

	@Override
	protected AlertDialog.Builder createBuilder() {
		return super.createBuilder()
				.setMessage(message)
				// The cancel button cancels the dialog, so the back key and it share one callback.
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						callback.onCodeEntered(false, null);
					}
				});
	}

	@Override
	protected boolean onPositiveButton() {
		callback.onCodeEntered(true, pinView.getText().toString());
		return true;
	}

}
