/*
 * Drives the menu screen: a grid of top-level tiles and a stack of pages opened from them.
 * Clicking a tile or a page link pushes a page and shows it in the page container with a slide-in
 * animation. Back pops the stack and re-shows the previous page, or, once the stack is empty, the
 * tiles with the connection name as title. The grid and the page area switch visibility so only
 * one shows at a time. getView must run before any page is pushed, since it finds the containers
 * the other methods use.
 */
package pl.ixmevan.remote.menu.view;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.Stack;

import pl.ixmevan.remote.PageFragmentActivity;
import pl.ixmevan.remote.R;
import pl.ixmevan.remote.ViewFactory;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.Menu;
import pl.ixmevan.remote.menu.model.Page;

public class MenuView implements AdapterView.OnItemClickListener {

	/**
	 * Navigation history: the top is the page on screen, and an empty stack means the tiles are
	 * showing.
	 */
	private Stack<Page>	stack	= new Stack<Page>();
	private GridView		grid;
	private ViewGroup		pageContent;
	private final Menu	menu;
	private ViewGroup		remoteContent;
	private boolean		resuming;
	private MenuViewFactory factory;

	public MenuView(MenuViewFactory factory, Menu menu) {
		this.factory = factory;
		this.menu = menu;
	}

	public ViewGroup getView(ViewFactory factory, ViewGroup baseContainer) {
		// A rebuilt view starts again at the tiles with no history.
		stack = new Stack<Page>();
		pageContent = (ViewGroup) baseContainer.findViewById(R.id.pageContainer);
		remoteContent = (ViewGroup) baseContainer.findViewById(R.id.remoteContent);
		// Clears any page left in the container from an earlier build.
		pageContent.removeAllViews();
		grid = (GridView) baseContainer.findViewById(R.id.tilesContent);
		grid.setAdapter(new TilesAdapter(factory.getContext(),
				menu.getControls()));
		grid.setOnItemClickListener(this);
		factory.getContext().setTitle(factory.getContext().getConnection().getDetails().name);
		// The column count is recomputed on each configuration change the activity reports; the
		// object it returns is added as the grid's attach-state listener.
		grid.addOnAttachStateChangeListener(factory.getContext().registerOnConfigChangeAdapter(new PageFragmentActivity.OnConfigChangeAdapter() {

      @Override
      public void onConfigChanged() {
        // Posting defers the measurement until the grid's message queue runs it.
        grid.post(new Runnable() {

          @Override
          public void run() {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) grid.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
            double widthInches = dm.widthPixels/dm.xdpi;
            // About 1.4 columns per inch plus one, truncated: a 3-inch-wide display gives 3 * 1.4
            // + 1 = 5.2, so 5 columns.
            grid.setNumColumns((int) (widthInches*1.4+1));
          }
        });
      }
    }));
		return grid;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Page page = (Page) parent.getItemAtPosition(position);
		pushPage(page);
	}

	public boolean onBackPressed() {
		// Returns false when no page is open, so the caller handles back itself.
		if (stack.isEmpty()) {
			return false;
		}
		stack.pop();
		if (stack.isEmpty()) {
			factory.getContext().setTitle(factory.getContext().getConnection().getDetails().name);
			showTiles();
		} else {
			// A page remains, so the new top is rebuilt with the backward slide.
			showPage(true);
		}
		return true;
	}

	void pushPage(Page page) {
		stack.push(page);
		showPage(false);
	}

	public void showTiles() {
		remoteContent.setVisibility(View.GONE);
		grid.setVisibility(View.VISIBLE);
		grid.setAnimation(AnimationUtils.loadAnimation(factory.getContext(),
				R.anim.slide_right_in));
	}

	private void showPage(boolean back) {
		Page page = stack.peek();
		// Each show rebuilds the page from the model.
		pageContent.removeAllViews();
		pageContent.addView(factory.createPageView(page, pageContent));
		// While resuming, the animation is skipped once and the flag is then cleared.
		if (!resuming) {
			Animation anim = null;
			if (back) {
				anim = AnimationUtils.loadAnimation(factory.getContext(),
						R.anim.slide_right_in);
			} else {
				anim = AnimationUtils.loadAnimation(factory.getContext(),
						R.anim.slide_left_in);
			}
			pageContent.setAnimation(anim);
		}
		resuming = false;
		remoteContent.setVisibility(View.VISIBLE);
		grid.setVisibility(View.GONE);
		updateTitle();
	}

	private void updateTitle() {
		Page page = stack.peek();
		factory.getContext().setTitle(page.getLabel());
	}
}
