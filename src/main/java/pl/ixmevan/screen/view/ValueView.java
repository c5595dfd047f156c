/*
 * Shows a Value control's text in a plain TextView styled from the model's color and pixel size.
 * getView applies the styling and click handling and fills in the text, and update re-reads the
 * model's text so the view can be refreshed later.
 */
package pl.ixmevan.screen.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.ixmevan.remote.Util;
import pl.ixmevan.remote.util.Updateable;
import pl.ixmevan.remote.view.OnAttachStateChangeListenerAdapter;
import pl.ixmevan.remote.view.ScreenControlView;
import pl.ixmevan.remote.view.dialog.ValueDialog;
import pl.ixmevan.screen.ScreenViewFactory;
import pl.ixmevan.screen.model.Value;

public class ValueView extends TextView implements ScreenControlView, Updateable {

	private Value control;

	public ValueView(Context context, ViewGroup parent, Value control) {
		super(context);
		this.control = control;
	}

	@Override
	public View getView(final ScreenViewFactory factory) {
		setLayoutParams(Util.LAYOUT_WRAP_BOTH);
		setTextColor(control.getColor());
		// COMPLEX_UNIT_PX makes control.getSize() count as raw pixels, not scaled sp.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, control.getSize());
		setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		OnAttachStateChangeListenerAdapter.setup(this, control);
		// Only adjustable values get a click handler, which opens a dialog for entering a new
		// value.
		if (control.isAdjustable())
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new ValueDialog(factory.getContext(), control).createAndShow("Enter value");
				}
			});
		// Fill in the text now so the returned view is not blank until the next update.
		update();
		return this;
	}

	@Override
	public void update() {
		setText(control.getText());
	}

}
