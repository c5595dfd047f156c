/*
 * Builds the view objects for the screen model and inflates layouts through the activity's
 * LayoutInflater. create picks a view class by testing the control's runtime type in a fixed
 * order. createScreen builds the ScreenView, and createView builds the DisplayView, which takes no
 * container.
 */
package pl.ixmevan.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import pl.ixmevan.remote.PageFragmentActivity;
import pl.ixmevan.remote.ViewFactory;
import pl.ixmevan.remote.view.ScreenControlView;
import pl.ixmevan.screen.model.AbstractScreenControl;
import pl.ixmevan.screen.model.Dimmer;
import pl.ixmevan.screen.model.Display;
import pl.ixmevan.screen.model.Image;
import pl.ixmevan.screen.model.Layer;
import pl.ixmevan.screen.model.Light;
import pl.ixmevan.screen.model.OnOff;
import pl.ixmevan.screen.model.Screen;
import pl.ixmevan.screen.model.Switch;
import pl.ixmevan.screen.model.Text;
import pl.ixmevan.screen.model.Value;
import pl.ixmevan.screen.model.Video;
import pl.ixmevan.screen.view.DimmerView;
import pl.ixmevan.screen.view.DisplayView;
import pl.ixmevan.screen.view.ImageView;
import pl.ixmevan.screen.view.LayerView;
import pl.ixmevan.screen.view.LightView;
import pl.ixmevan.screen.view.OnOffView;
import pl.ixmevan.screen.view.ScreenView;
import pl.ixmevan.screen.view.SwitchView;
import pl.ixmevan.screen.view.TextControlView;
import pl.ixmevan.screen.view.ValueView;
import pl.ixmevan.screen.view.VideoView;

public class ScreenViewFactory implements ViewFactory {

	private final PageFragmentActivity ctx;

	public ScreenViewFactory(PageFragmentActivity ctx) {
		this.ctx = ctx;
	}

	@Override
	public PageFragmentActivity getContext() {
		return ctx;
	}

	public DisplayView createView(Display display) {
		return new DisplayView(display);
	}

	public ScreenView createScreen(ViewGroup container, Screen control) {
		return new ScreenView(ctx, container, control);
	}

	/**
	 * Order matters: Light extends Dimmer, which extends OnOff, so Light must be tested first or
	 * it would get a DimmerView. A Temperature, being a Value, gets a ValueView. A Screen is a
	 * Layer, so it would get a LayerView here, which is why screens go through createScreen.
	 */
	public ScreenControlView create(ViewGroup container, AbstractScreenControl control) {
		if (control instanceof Light) {
			return new LightView(ctx, container, (Light) control);
		} else if (control instanceof Dimmer) {
			return new DimmerView(ctx, container, (Dimmer) control);
		} else if (control instanceof OnOff) {
			return new OnOffView(ctx, container, (OnOff) control);
		} else if (control instanceof Value) {
			return new ValueView(ctx, container, (Value) control);
		} else if (control instanceof Text) {
			return new TextControlView(ctx, container, (Text) control);
		} else if (control instanceof Switch) {
			return new SwitchView(ctx, container, (Switch) control);
		} else if (control instanceof Image) {
			return new ImageView(ctx, container, (Image) control);
		} else if (control instanceof Layer) {
			return new LayerView(ctx, container, (Layer) control);
		} else if (control instanceof Video) {
			return new VideoView(ctx, container, (Video) control);
		}	
		// Any other control type, including Display, gets no view, and the caller receives null.
		return null;
	}
	
	public ViewGroup inflateWidget(Activity ctx, ViewGroup container, int layoutId) {
		// Uses the Activity passed in, not the field. With attachToRoot false, the container only
		// supplies layout params and the root is not added to it.
		return (ViewGroup) ctx.getLayoutInflater().inflate(layoutId, container, false);
	}	
	
	@Override
	public View inflate(int resource, ViewGroup root) {
		// Per LayoutInflater, a non-null root means the inflated view is attached to it.
		return ctx.getLayoutInflater().inflate(resource, root);
	}

	@Override
	public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
		return ctx.getLayoutInflater().inflate(resource, root, attachToRoot);
	}
}
