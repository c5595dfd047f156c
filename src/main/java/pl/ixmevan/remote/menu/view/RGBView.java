/*
 * Shows an RGB control as a colour swatch and a percentage label, and a tap opens an RGBDialog
 * seeded with the control's bundle. update reads the colour and the value from the control as a
 * two-element array.
 */
package pl.ixmevan.remote.menu.view;

import android.app.FragmentManager;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.RGB;
import pl.ixmevan.remote.view.dialog.RGBDialog;

public class RGBView extends AbstractMenuControlView<RGB> {
	public RGBView(RGB control) {
		super(control);
	}

	private GradientDrawable	drawable;
	private TextView			valueView;

	@Override
	public View getView(
			final MenuViewFactory factory,
			ViewGroup parent) {
		ViewGroup rgb = factory.inflateWidget(R.layout.menu_rgb,
				parent,
				control);
		ImageView img = (ImageView) rgb.findViewById(R.id.img);
		valueView = (TextView) rgb.findViewById(R.id.value);
		// The swatch's drawable must be a GradientDrawable so its colour can be set directly.
		drawable = (GradientDrawable) img.getDrawable();
		rgb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = factory.getContext().getFragmentManager();
				RGBDialog dialog = new RGBDialog();
				dialog.setArguments(control.getBundle());
				dialog.show(fm,
						"rgbDialog");
			}
		});
		rgb.addOnAttachStateChangeListener(this);
		// Fills the swatch and label before the first attach.
		update();
		return rgb;
	}

	@Override
	public void update() {
		int[] colorAndValue = control.getColorAndValue();
		// The swatch shows the colour only when the value is positive; at 0 it gets colour 0,
		// which is fully transparent. For example, value 75 shows the colour and the label "75%".
		drawable.setColor(colorAndValue[1] > 0 ? colorAndValue[0] : 0);
		valueView.setText(String.format("%d%%",
				colorAndValue[1]));
	}
}
