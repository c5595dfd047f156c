/*
 * Shows a select control as a value row and, when the control is adjustable, opens a dialog
 * listing its options. getView packs the channel, the multi and required flags and the option list
 * into the fragment's arguments. The dialog reads them back and builds one check box or radio
 * button per option. On confirmation it sends the checked options' values, joined by commas, on
 * that channel.
 */
package pl.ixmevan.remote.menu.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.Util;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.Option;
import pl.ixmevan.remote.menu.model.Select;
import pl.ixmevan.remote.view.dialog.AbstractDialogFragment;

public class SelectView extends AbstractMenuControlView<Select> {

	/**
	 * The argument keys read here ("channel", "options", "isMulti", "isRequired") must match the
	 * ones written by the click handler in getView.
	 */
	public static class SelectDialogFragment extends AbstractDialogFragment {

		private String channel;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle args = getArguments();
			channel = args.getString("channel");
		}

		@Override
		protected View createView(Activity context) {

			View view = context.getLayoutInflater().inflate(
					R.layout.dialog_select, null);
			ViewGroup list = (ViewGroup) view.findViewById(R.id.list);

			Bundle args = getArguments();
			List<Option> options = args.getParcelableArrayList("options");

			for (Option option : options) {

				CompoundButton checkbox;

				if (args.getBoolean("isMulti")) {
					checkbox = new CheckBox(context);
				} else {
					checkbox = new RadioButton(context);
				}
				checkbox.setMinHeight(Util.px(context, 48));
				// The tag holds the option's value, which buildResult later sends instead of the
				// visible label.
				checkbox.setTag(option.getValue());
				checkbox.setText(option.getLabel());
				list.addView(checkbox);

				checkbox.setChecked(option.isChecked());
			}
			return view;
		}

		@Override
		protected boolean onPositiveButton() {

			String result = buildResult();

			if (getArguments().getBoolean("isRequired")) {
				// Nothing checked yields an empty result, so a required select refuses the
				// confirmation with a toast and returns false without sending anything.
				if (result.length() <= 0) {
					Toast.makeText(getActivity(), "Select at least one item",
							Toast.LENGTH_SHORT).show();
					return false;
				}
			}

			send(channel, buildResult());
			return true;
		}

		private String buildResult() {

			// Joins the tags of checked buttons in list order, comma-separated with no trailing
			// comma. If the second and third of three options are checked with values "b" and "c",
			// the result is "b,c"; with none checked it is "".
			StringBuffer result = new StringBuffer();
			ViewGroup list = (ViewGroup) view.findViewById(R.id.list);
			for (int i = 0; i < list.getChildCount(); i++) {
				CompoundButton checkbox = (CompoundButton) list.getChildAt(i);
				if (checkbox.isChecked()) {
					if (result.length() != 0) {
						result.append(",");
					}
					result.append(checkbox.getTag());
				}
			}
			return result.toString();
		}
	}

	private TextView textView;

	public SelectView(Select control) {
		super(control);
	}

	@Override
	public void update() {
		textView.setText(control.getText());
	}

	@Override
	public View getView(final MenuViewFactory factory, ViewGroup parent) {

		ViewGroup widget = factory.inflateWidget(R.layout.menu_value, parent,
				control);

		textView = (TextView) widget.findViewById(R.id.value);

		// Non-adjustable selects show only the current text, with no arrow and no click handler.
		if (control.isAdjustable()) {
			widget.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
			widget.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					SelectDialogFragment fragment = new SelectDialogFragment();

					Bundle b = SelectDialogFragment.createBundle(control
							.getLabel());
					b.putString("channel", control.getChannel());
					b.putBoolean("isMulti", control.isMulti());
					b.putBoolean("isRequired", control.isRequired());
					b.putParcelableArrayList("options",
							control.getOptions());
					fragment.setArguments(b);

					fragment.show(factory.getContext().getFragmentManager(),
							"selectDialog");
				}
			});
		}

		widget.addOnAttachStateChangeListener(this);
		return widget;
	}
}
