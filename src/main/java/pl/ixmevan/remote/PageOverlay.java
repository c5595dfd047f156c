/*
 * Holds a view and its title for a panel that PageFragmentActivity slides over its pages. Closing
 * slides the view off to the right over 200 ms and hides it once that time has passed.
 */
package pl.ixmevan.remote;

import android.view.View;

public class PageOverlay {
	
	private final String label;
	private final View view;
	
	public PageOverlay(View view, String title) {
		this.view = view;
		this.label = title;
	}
	
	protected PageFragmentActivity getActivity() {
		return (PageFragmentActivity) view.getContext();
	}

	void onBackPressed() {
		view.animate().translationX(view.getWidth()).setDuration(200);
		view.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				view.setVisibility(View.INVISIBLE);
			}
		}, 200);
		
	}

	void onOrientationChanged(boolean isOnlyMenu) {
	}

	String getLabel() {
		return label;
	}

	View getView() {
		return view;
	}
}
