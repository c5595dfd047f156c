/*
 * A colour picker for an RGB control, built from the fragment's arguments. Three 0 to 255 bars
 * start from the control's colour, and a 0 to 100 bar starts from its brightness value. Every bar
 * change redraws the preview through getColor, which keeps the bars' hue and saturation but
 * replaces the HSV value with the brightness. OK hands that dimmed colour to rgb.setColor, and
 * dismissing unregisters the model.
 */
package pl.ixmevan.remote.view.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import pl.ixmevan.remote.PageFragmentActivity;
import pl.ixmevan.remote.Util;
import pl.ixmevan.remote.menu.model.RGB;

/**
 * Picks the colour (red, green and blue bars, at full brightness) and the brightness in percent
 * of an RGB control, rebuilt from the arguments on the page's connection. OK sends the colour.
 */
public class RGBDialog extends AbstractDialogFragment implements SeekBar.OnSeekBarChangeListener {

	private RGB rgb;
	private SeekBar red, green, blue, brightness;
	private View preview;
	private TextView valueView;

	@Override
	protected View createView(Activity ctx) {
		// createView runs from onCreateDialog, so the model is built each time the dialog is
		// built. getColorAndValue gives the colour at index 0 and the brightness percent at index
		// 1.
		rgb = new RGB(((PageFragmentActivity) ctx).getConnection(), getArguments());
		int[] colorAndValue = rgb.getColorAndValue();
		int color = colorAndValue[0];

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = Util.px(ctx, 16);
		layout.setPadding(padding, padding, padding, padding);

		preview = new View(ctx);
		layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.px(ctx, 48)));
		red = addBar(layout, 255, Color.red(color), Color.RED);
		green = addBar(layout, 255, Color.green(color), Color.GREEN);
		blue = addBar(layout, 255, Color.blue(color), Color.BLUE);
		valueView = new TextView(ctx);
		layout.addView(valueView);
		brightness = addBar(layout, 100, colorAndValue[1], Color.GRAY);
		// addBar sets the progress before the listener, so building the bars fires no callback.
		// This call fills the preview and percent text once, after valueView and the brightness
		// bar exist.
		onProgressChanged(null, 0, false);
		return layout;
	}

	private SeekBar addBar(ViewGroup layout, int max, int progress, int tint) {
		SeekBar bar = new SeekBar(layout.getContext());
		bar.setMax(max);
		bar.setProgress(progress);
		bar.setProgressTintList(ColorStateList.valueOf(tint));
		bar.setThumbTintList(ColorStateList.valueOf(tint));
		bar.setOnSeekBarChangeListener(this);
		layout.addView(bar);
		return bar;
	}

	/**
	 * The colour of the bars dimmed to the chosen brightness.
	 */
	private int getColor() {
		float[] hsv = new float[3];
		Color.colorToHSV(Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress()), hsv);
		// Example: bars 255, 128, 0 at brightness 50 give value 0.5, so the preview is about 128,
		// 64, 0. With all bars at 0 the saturation is 0, so the result is a grey at the chosen
		// brightness.
		hsv[2] = brightness.getProgress() / 100f;
		return Color.HSVToColor(hsv);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		preview.setBackgroundColor(getColor());
		valueView.setText(String.format("%d%%", brightness.getProgress()));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected boolean onPositiveButton() {
		rgb.setColor(getColor());
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The model listens to the base's state only while the dialog is open.
		rgb.unregister();
		super.onDismiss(dialog);
	}

}
