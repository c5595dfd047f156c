/*
 * Shows a page as a tappable link row. A tap pushes that page onto the menu view taken from the
 * factory in getView, so getView must run before any click.
 */
package pl.ixmevan.remote.menu.view;

import android.view.View;
import android.view.ViewGroup;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.Page;

public class PageLinkView implements View.OnClickListener {

	private Page		control;
	private MenuView	menuView;

	public PageLinkView(Page control) {
		this.control = control;
	}

	public View getView(
			MenuViewFactory factory,
			ViewGroup parent) {
		menuView = factory.getMenuView();
		ViewGroup link = factory.inflateWidget(R.layout.menu_link,
				parent,
				control);
		link.setOnClickListener(this);
		return link;
	}

	@Override
	public void onClick(View v) {
		menuView.pushPage(control);
	}

}
