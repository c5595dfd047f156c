/*
 * A scroll view that always allows over-scrolling and caps the vertical overshoot at 80 dp,
 * whatever vertical limit the framework passes in.
 */
package pl.ixmevan.remote.menu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

public class MScrollView extends ScrollView {

	private int	maxOverscroll;

	public MScrollView(
			Context context,
			AttributeSet attrs,
			int defStyle) {
		super(context,
				attrs,
				defStyle);
		// Each constructor runs the same setup.
		initBounceListView();
	}

	public MScrollView(
			Context context,
			AttributeSet attrs) {
		super(context,
				attrs);
		initBounceListView();
	}

	public MScrollView(
			Context context) {
		super(context);
		initBounceListView();
	}

	private void initBounceListView() {
		final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// Converts 80 dp to pixels: at density 2.0 the cap is 160 px, and the cast drops any
		// fraction.
		maxOverscroll = (int) (80 * metrics.density);
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	@Override
	protected boolean overScrollBy(
			int deltaX,
			int deltaY,
			int scrollX,
			int scrollY,
			int scrollRangeX,
			int scrollRangeY,
			int maxOverScrollX,
			int maxOverScrollY,
			boolean isTouchEvent) {
		// Only the vertical limit is replaced; the horizontal arguments pass through unchanged.
		return super.overScrollBy(deltaX,
				deltaY,
				scrollX,
				scrollY,
				scrollRangeX,
				scrollRangeY,
				maxOverScrollX,
				maxOverscroll,
				isTouchEvent);
	}
}
