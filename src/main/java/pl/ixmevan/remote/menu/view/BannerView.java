/*
 * Renders a Banner control by inflating the banner layout through the factory; it adds no attach
 * listener and its update does nothing, so the widget stays as first built.
 */
package pl.ixmevan.remote.menu.view;

import android.view.View;
import android.view.ViewGroup;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.Banner;

public class BannerView extends AbstractMenuControlView<Banner> {

	public BannerView(Banner control) {
		super(control);
	}

	@Override
	public View getView(
			MenuViewFactory factory,
			ViewGroup parent) {
		ViewGroup banner = factory.inflateWidget(R.layout.menu_banner,
				parent,
				control);
		return banner;
	}

	@Override
	public void update() {
	}

}
