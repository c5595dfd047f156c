/*
 * Wraps a LoaderListener so each onLoaded result is re-posted to the given Handler and delivered
 * on that handler's thread, not the loader's.
 */
package pl.ixmevan.service;

import android.os.Handler;

import pl.ixmevan.dea.resource.LoaderListener;

class LoaderListenerHandlerAdapter<T> implements LoaderListener<T> {

	private Handler handler;
	private LoaderListener<T> listener;

	public LoaderListenerHandlerAdapter(Handler handler, LoaderListener<T> listener) {
		this.handler = handler;
		this.listener = listener;
	}

	@Override
	public void onLoaded(final String path, final T data) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				listener.onLoaded(path, data);
			}
		});
	}

}
