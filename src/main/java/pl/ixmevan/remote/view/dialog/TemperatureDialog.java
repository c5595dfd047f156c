/*
 * Builds its view from what the Temperature control offers. A setpoint label and bar appear only
 * when the control is adjustable, and a history chart only when it has history. The bar holds
 * whole 0.1 steps from getValueMin, so progress p stands for min + p × 0.1. With a chart, the
 * dialog registers itself as the control's Updateable so each update redraws the chart from
 * getHistoryItems. The dismiss listener unregisters it, and OK sends the setpoint only when the
 * bar exists.
 */
package pl.ixmevan.remote.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import pl.ixmevan.remote.Util;
import pl.ixmevan.remote.menu.model.Temperature;
import pl.ixmevan.remote.util.Updateable;
import pl.ixmevan.remote.view.TemperatureChartView;

/**
 * Shows a temperature control's setpoint, adjustable in 0.1 degree steps within its range, and
 * the history chart of its current temperature. OK sends the setpoint.
 */
public class TemperatureDialog extends AbstractDialog implements Updateable {

	private static final float STEP = 0.1f;

	private final Temperature control;
	private SeekBar setpointBar;
	private TextView setpointView;
	private TemperatureChartView chartView;

	public TemperatureDialog(Activity ctx, Temperature control) {
		super(ctx);
		this.control = control;
	}

	@Override
	protected View createView(Activity ctx) {
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = Util.px(ctx, 16);
		layout.setPadding(padding, padding, padding, padding);

		if (control.isAdjustable()) {
			setpointView = new TextView(ctx);
			setpointView.setTextSize(24);
			layout.addView(setpointView);
			setpointBar = new SeekBar(ctx);
			// Example: a range of 5 to 30 gives round(25 / 0.1) = 250 steps. The rounding absorbs
			// float error, such as a quotient of 249.99997.
			setpointBar.setMax(Math.round((control.getValueMax() - control.getValueMin()) / STEP));
			// Example: value 21.5 with min 5 gives progress 165. SeekBar clamps a value outside
			// the range to 0..max.
			setpointBar.setProgress(Math.round((control.getValue() - control.getValueMin()) / STEP));
			setpointBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					showSetpoint();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			layout.addView(setpointBar);
			// The listener was attached after setProgress, so the label is filled here once.
			showSetpoint();
		}

		if (control.hasHistory()) {
			chartView = new TemperatureChartView(ctx, null);
			layout.addView(chartView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// update feeds the chart now and again when the requested history arrives.
			control.register(this);
			control.requestHistory();
		}
		return layout;
	}

	private float getSetpoint() {
		// Example: min 5 and progress 165 give 5 + 16.5 = 21.5, which showSetpoint prints to one
		// decimal.
		return control.getValueMin() + setpointBar.getProgress() * STEP;
	}

	private void showSetpoint() {
		// Locale.ENGLISH keeps a decimal point whatever the device locale is.
		setpointView.setText(String.format(Locale.ENGLISH, "%.1f\u00B0C", getSetpoint()));
	}

	@Override
	public void update() {
		// The dialog is registered only when chartView was created, so chartView is set whenever
		// this runs.
		chartView.setData(control.getHistoryItems());
	}

	@Override
	protected AlertDialog.Builder createBuilder() {
		return super.createBuilder().setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// chartView is non-null exactly when the dialog registered, so unregister is
				// paired with that register.
				if (chartView != null) {
					control.unregister(TemperatureDialog.this);
				}
			}
		});
	}

	@Override
	protected boolean onPositiveButton() {
		// A non-adjustable control has no bar, and OK then only closes the dialog.
		if (setpointBar != null) {
			control.setValue(getSetpoint());
		}
		return true;
	}

}
