/*
 * Lays out a scenes control as a grid with the control's column count and one push button per
 * child control. Each grid cell comes from a new scene-style PushButtonView, so each adapter
 * getView call inflates and configures a new button. update does nothing.
 */
package pl.ixmevan.remote.menu.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.AbstractMenuControl;
import pl.ixmevan.remote.menu.model.PushButton;
import pl.ixmevan.remote.menu.model.Scenes;
import pl.ixmevan.remote.util.Updateable;
import pl.ixmevan.remote.view.MenuControlView;

public class ScenesView implements MenuControlView, Updateable {

	private Scenes	control;

	public ScenesView(Scenes control) {
		this.control = control;
	}

	@Override
	public View getView(final MenuViewFactory factory, ViewGroup parent) {
		View list = factory.inflate(R.layout.menu_scenes, parent, false);
		final GridView table = (GridView) list.findViewById(R.id.grid);
		table.setNumColumns(control.getColumns());
		ArrayList<AbstractMenuControl> controls = control.getControls();
		table.setAdapter(new ArrayAdapter<AbstractMenuControl>(factory.getContext(), R.layout.menu_scenes_pushbutton, controls) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The convertView argument is not reused, and each child must be a PushButton for
				// the cast to succeed.
				return new PushButtonView((PushButton) this.getItem(position), true).getView(factory, table);
			}
		});
		return list;
	}

	@Override
	public void update() {
	}

}
