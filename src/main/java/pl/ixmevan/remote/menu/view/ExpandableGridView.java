/*
 * A grid that measures itself to the full height of all its rows instead of the height its parent
 * offers, so every row is laid out at once.
 */
package pl.ixmevan.remote.menu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandableGridView extends GridView {
	public ExpandableGridView(
			Context context) {
		super(context);
	}

	public ExpandableGridView(
			Context context,
			AttributeSet attrs) {
		super(context,
				attrs);
	}

	public ExpandableGridView(
			Context context,
			AttributeSet attrs,
			int defStyle) {
		super(context,
				attrs,
				defStyle);
	}

	@Override
	public void onMeasure(
			int widthMeasureSpec,
			int heightMeasureSpec) {
		// The parent's height spec is replaced by a fixed AT_MOST bound, so the grid measures its
		// whole content; the measured height is then written into its layout params.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(0xFFFFFF,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec,
				heightMeasureSpec);
		getLayoutParams().height = getMeasuredHeight();
	}
}
