/*
 * Root container of the menu tree. It also hands out page ids and keeps each page under its id.
 */
package pl.ixmevan.remote.menu.model;

import android.util.SparseArray;

import java.util.Collections;
import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Menu extends AbstractMenuContainer {
	SparseArray<Page> pages = new SparseArray<>();
	/**
	 * Ids are pre-incremented, so the first registered page gets 10001 and the next gets 10002.
	 */
	int pageCounter = 10000;

	public Menu(ConnectionManager connectionManager) {
        super(connectionManager, Collections.<String, String>emptyMap());
    }

	public Menu(ConnectionManager connectionManager, Map<String, String> attributes) {
		super(connectionManager, attributes);
	}

    public int registerPage(Page page) {
        pages.put(++pageCounter, page);
        return pageCounter;
    }

    /**
     * Always returns false.
     */
    public boolean onBackPressed() {
        return false;
    }
}
