/*
 * Shows a sensor control as an image loaded from the app's assets. getView must run before update,
 * since it stores the resources and image view that update uses.
 */
package pl.ixmevan.remote.menu.view;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;

import pl.ixmevan.dea.client.ResourceFactory;
import pl.ixmevan.remote.AndroidBitmapFactory;
import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.Sensor;

public class SensorView extends AbstractMenuControlView<Sensor> {

	private static final ResourceFactory bitmapFactory = AndroidBitmapFactory
			.getInstance();

	private Resources resources;
	private ImageView imageView;

	public SensorView(Sensor control) {
		super(control);
	}

	@Override
	public void update() {

		String name = control.getIconName();

		// Without an explicit icon name, the control's on/off state picks a status image.
		if (name == null) {
			if (control.isOn()) {
				name = "status-yellow";
			} else {
				name = "status-off";
			}
		}

		name = "images/" + name + "@2x.png";

		try {
			BitmapDrawable bitmap = (BitmapDrawable) bitmapFactory.create(resources
					.getAssets().open(name));
			imageView.setImageDrawable(bitmap);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public View getView(MenuViewFactory factory, ViewGroup parent) {

		resources = factory.getContext().getResources();

		ViewGroup widget = factory.inflateWidget(R.layout.menu_image, parent,
				control);
		imageView = (ImageView) widget.findViewById(R.id.image);
		widget.addOnAttachStateChangeListener(this);
		return widget;
	}
}
