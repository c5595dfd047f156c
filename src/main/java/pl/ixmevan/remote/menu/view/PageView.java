/*
 * Builds a page's layout by inflating the page template and adding one factory-made view for each
 * of the page's controls to its list container, in the page's order.
 */
package pl.ixmevan.remote.menu.view;

import android.view.ViewGroup;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.AbstractMenuControl;
import pl.ixmevan.remote.menu.model.Page;
import pl.ixmevan.util.Timer;

public class PageView {

	private Page	page;

	public PageView(Page page) {
		this.page = page;
	}

	public ViewGroup getView(
			MenuViewFactory factory,
			ViewGroup parent) {
	  // The Timer spans the build; t.log is called with the page label once every control has been
	  // added.
	  Timer t = new Timer("RPage");
		ViewGroup pageView = (ViewGroup) factory.inflate(R.layout.menu_page,
				parent,
				false);
		ViewGroup container = (ViewGroup) pageView.findViewById(R.id.list);
		for (AbstractMenuControl control : page.getControls()) {
			container.addView(factory.createView(control,
					container));
		}
	  t.log("Page[" + page.getLabel() + "].getView");
		return pageView;
	}
}
