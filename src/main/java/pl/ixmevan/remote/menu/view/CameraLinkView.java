/*
 * Shows a camera control as a tappable link row; a tap sets up the activity's camera view with the
 * control's settings and connection and shows it as a page overlay titled with the control's
 * label.
 */
package pl.ixmevan.remote.menu.view;

import android.view.View;
import android.view.ViewGroup;

import pl.ixmevan.remote.PageFragmentActivity;
import pl.ixmevan.remote.PageOverlay;
import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.Camera;
import pl.ixmevan.remote.view.MjpegView;

public class CameraLinkView implements View.OnClickListener {

	private Camera control;
	private PageFragmentActivity activity;

	public CameraLinkView(Camera control) {
		this.control = control;
	}

	public View getView(
			MenuViewFactory factory,
			ViewGroup parent) {
		// The activity is kept from getView, so onClick works only after getView has run.
		activity = factory.getContext();
		ViewGroup link = factory.inflateWidget(R.layout.menu_link,
				parent,
				control);
		link.setOnClickListener(this);
		return link;
	}

	@Override
	public void onClick(View v) {
		MjpegView cameraView = (MjpegView) activity.findViewById(R.id.cameraView);
		// With no camera view in the current layout, a tap does nothing.
		if (cameraView != null) {
			cameraView.init(control.getCameraSettings(),
					control.getConnection());
			activity.showPageOverlay(new PageOverlay(cameraView,
					control.getLabel()));
			activity.overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_left_out);
		}
	}

}
