/*
 * Dialog for typing a number into a TextEditable control. createView fills an EditText with the
 * control's current text and selects it all. On the positive button the text is parsed as a float
 * and checked against the control's range; only a value inside that range is written back.
 */
package pl.ixmevan.remote.view.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.util.TextEditable;

public class ValueDialog extends AbstractDialog {
	
	private TextEditable control;
	private EditText textView;
	
	public ValueDialog(Activity ctx, TextEditable control) {
		super(ctx);
		this.control = control;
	}

	@Override
	protected View createView(Activity ctx) {
		View view = ctx.getLayoutInflater().inflate(R.layout.dialog_value, null);
		textView = (EditText) view.findViewById(R.id.value);
		textView.setText(control.getValueText());
		textView.selectAll();
		return view;
	}

	@Override
	protected boolean onPositiveButton() {
		// Inclusive range check; with min 0 and max 100, "100" passes, "150" fails, and "abc"
		// fails because parseFloat throws.
		final String text = textView.getText().toString();
		boolean ok = true;
		try {
			final float v = Float.parseFloat(text);
			ok = v >= control.getMinValue() && v <= control.getMaxValue();
		} catch (Exception e) {
			ok = false;
		}
		if (ok) {
			control.setValueText(text);
		} else {
			// On rejection the text is selected again and a short toast is shown; the false result
			// goes back to the base class.
			textView.selectAll();
			Toast.makeText(activity, R.string.frm_invalid_value, Toast.LENGTH_SHORT).show();
		}
		return ok;
	}

}
