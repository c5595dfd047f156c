/*
 * Builds the view for one menu section. It inflates the section layout, shows or hides its
 * heading, then asks the factory for one row per control and appends the rows to the inner list in
 * the section's control order.
 */
package pl.ixmevan.remote.menu.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.AbstractMenuControl;
import pl.ixmevan.remote.menu.model.Section;

public class SectionView {

	private Section section;

	public SectionView(Section section) {
		this.section = section;
	}

	public View getView(MenuViewFactory factory, ViewGroup parent) {

		ViewGroup section = (ViewGroup) factory.inflate(R.layout.menu_section,
				parent, false);

		ViewGroup list = (ViewGroup) section.findViewById(R.id.list);
		TextView label = (TextView) section.findViewById(R.id.label);

		String labelText = this.section.getLabel();
		if (labelText != null) {
			label.setText(labelText);
		} else {
			// INVISIBLE rather than GONE, so the heading keeps its space when the section has no
			// label.
			label.setVisibility(View.INVISIBLE);
		}

		for (AbstractMenuControl control : this.section.getControls()) {
			View row = factory.createView(control, section);
			// Controls the factory returns no view for are skipped, so the list can hold fewer
			// rows than the section has controls.
			if (row != null) {
				list.addView(row);
			}
		}
		return section;
	}

}
