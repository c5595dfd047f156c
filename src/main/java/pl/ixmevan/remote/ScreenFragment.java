/*
 * Parses display.xml into a Display model and renders it inside the displayContent container
 * through a ScreenViewFactory. Once the node is paired, it listens on the activity's connection
 * for DISPLAY.screen and DISPLAY.layer events and applies them to the model. Those listeners are
 * removed when the fragment detaches.
 */
package pl.ixmevan.remote;

import android.view.ViewGroup;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.state.DEAStateEvent;
import pl.ixmevan.events.EventListener;
import pl.ixmevan.screen.ScreenViewFactory;
import pl.ixmevan.screen.model.Display;
import pl.ixmevan.screen.model.Layer;
import pl.ixmevan.screen.view.DisplayView;
import pl.ixmevan.service.AbstractParser;
import pl.ixmevan.service.DisplayParser;

public class ScreenFragment extends AbstractPageFragment<Display> {

	private DisplayView displayView;

	public ScreenFragment(PageFragmentActivity pageFragmentActivity) {
		super(pageFragmentActivity);
	}

	@Override
	protected AbstractParser<Display> createParser(ConnectionManager connection) {
		return new DisplayParser(connection);
	}

	@Override
	public boolean onBackPressed() {
		// Lets the display view decide whether the back press is consumed.
		return displayView.onBackPressed();
	}
	@Override
	public void onPaired() {
		super.onPaired();
		if(activity.connection != null) {
			activity.connection.addEventListener("DISPLAY.screen", screenMsgListener );
			activity.connection.addEventListener("DISPLAY.layer", layerMsgListener );
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		if(activity.connection != null) {
			activity.connection.removeEventListener("DISPLAY.screen", screenMsgListener );
			activity.connection.removeEventListener("DISPLAY.layer", layerMsgListener );
		}
	}
	
	private EventListener<DEAStateEvent> screenMsgListener = new EventListener<DEAStateEvent>() {

		@Override
		public void onEvent(DEAStateEvent event) {
			
			// Screen changes that arrive before the model is loaded are dropped.
			if(model != null) {
				model.showScreen(event.value);
			}
			
		}

	};

	private EventListener<DEAStateEvent> layerMsgListener = new EventListener<DEAStateEvent>() {

		@Override
		public void onEvent(DEAStateEvent event) {
			
			System.err.println(event.type+" = "+event.value);
			try {
				// The value is read as layerId:flag. For example, "main:1" shows layer main, while
				// "main:0" or any other flag text hides it. A missing flag part or a null model
				// ends up in the catch block.
				String[] vals = event.value.split(":");
				Layer layer = model.getLayer(vals[0]);
				if(layer != null) {
					layer.setVisible("1".equals(vals[1]));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}	
			
		}

	};

	@Override
	protected void createViewRoot() {
		ScreenViewFactory factory = new ScreenViewFactory(activity);
		displayView = factory.createView(model);
		// The view tree is built into the displayContent container inside this fragment's view.
		viewRoot = displayView.getView(factory, (ViewGroup) fragmentView.findViewById(R.id.displayContent));
	}

	@Override
	protected String getConfigFile() {
		return "display.xml";
	}

	@Override
	protected int getFragmentRootId() {
		return R.id.displayRoot;
	}

	

}
