/*
 * Adapts a Video control to a screen view: each getView call builds a new MjpegView and
 * initializes it with the control's camera settings and connection.
 */
package pl.ixmevan.screen.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import pl.ixmevan.remote.view.MjpegView;
import pl.ixmevan.remote.view.ScreenControlView;
import pl.ixmevan.screen.ScreenViewFactory;
import pl.ixmevan.screen.model.Video;

public class VideoView implements ScreenControlView {

	private Video control;

	public VideoView(Context context, ViewGroup parent, Video control) {
		this.control = control;
	}

	@Override
	public View getView(ScreenViewFactory factory) {
		// Nothing is cached, so a second call yields a second, separate view.
		MjpegView view = new MjpegView(factory.getContext());
		view.init(control.getCameraSettings(), control.getConnection());
		return view;
	}

}
