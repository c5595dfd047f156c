/*
 * Menu handler that forgets a node: on click it deletes the registry row stored under the
 * connection's id, removes that id from the app's resourceCache, and consumes the click.
 */
package pl.ixmevan.remote;

import android.view.MenuItem;

import pl.ixmevan.dea.client.ConnectionManager;

public class ClearDataMenuItem implements MenuItem.OnMenuItemClickListener {

	DeaActivity ctx;
	ConnectionManager mgr;
	App app;
	public ClearDataMenuItem(DeaActivity ctx, ConnectionManager mgr) {
		this.ctx = ctx;
		this.mgr = mgr;
		this.app = App.getApp(ctx);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		app.getRegistry().deleteById(mgr.getId());
		app.resourceCache.remove(mgr.getId());
		return true;
	}

}
