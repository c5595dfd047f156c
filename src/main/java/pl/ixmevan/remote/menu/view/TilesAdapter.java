/*
 * Feeds an adapter-backed list of page tiles from a list of menu controls. Each entry must be a
 * Page, since getItemId and getView cast to it. Each tile shows the page label and a tinted icon.
 * An Updateable tied to the tile's attach state copies the page image into the icon when one is
 * set.
 */
package pl.ixmevan.remote.menu.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.ixmevan.remote.PageFragmentActivity;
import pl.ixmevan.remote.R;
import pl.ixmevan.remote.Util;
import pl.ixmevan.remote.menu.model.AbstractMenuControl;
import pl.ixmevan.remote.menu.model.Page;
import pl.ixmevan.remote.util.Updateable;
import pl.ixmevan.remote.view.OnAttachStateChangeListenerAdapter;

public class TilesAdapter extends BaseAdapter {
	private ArrayList<AbstractMenuControl> model;
	private PageFragmentActivity ctx;

	public TilesAdapter(PageFragmentActivity ctx,
			ArrayList<AbstractMenuControl> model) {
		this.ctx = ctx;
		this.model = model;
	}

	public int getCount() {
		return model.size();
	}

	public Object getItem(int position) {
		return model.get(position);
	}

	public long getItemId(int position) {
		// Item ids come from the page id, so a non-Page entry in the list throws
		// ClassCastException here.
		Page model = (Page) getItem(position);
		return model.getPageId();
	}

	// create a new tile view for each page referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		final Page model = (Page) getItem(position);

		ViewGroup vTile = (ViewGroup) ctx.getLayoutInflater().inflate(
				R.layout.tile, null);

		TextView vLabel = (TextView) vTile.findViewById(R.id.label);
		vLabel.setText(model.getLabel());

		final ImageView vIcon = (ImageView) vTile.findViewById(R.id.icon);
		Util.configureIconTint(vIcon, model.getIcon());

		OnAttachStateChangeListenerAdapter.setup(vTile, model, new Updateable() {
			@Override
			public void update() {
				// With no image yet, the icon keeps the tint set above and a message goes to
				// standard error.
				if (model.getImage() != null) {
					vIcon.setImageDrawable(model.getImage());
				} else {
					System.err
							.println("######################## Sorry Null image");
				}
			}
		});
		return vTile;
	}
}
