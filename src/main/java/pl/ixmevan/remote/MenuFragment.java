/*
 * Page fragment for a Menu model. getConfigFile names remote.xml, and createParser supplies a
 * MenuParser over the connection. createViewRoot builds a MenuView from the parsed model inside
 * the remoteRoot container and shows its tiles.
 */
package pl.ixmevan.remote;

import android.view.ViewGroup;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.Menu;
import pl.ixmevan.remote.menu.view.MenuView;
import pl.ixmevan.service.AbstractParser;
import pl.ixmevan.service.MenuParser;

public class MenuFragment extends AbstractPageFragment<Menu> {

    private MenuView menuView;


    public MenuFragment(PageFragmentActivity activity) {
        super(activity);
    }

    @Override
    protected AbstractParser<Menu> createParser(ConnectionManager connection) {
        return new MenuParser(connection);
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when the menu view exists and handles it, so before createViewRoot
        // runs this returns false.
        return menuView != null && menuView.onBackPressed();
    }

    @Override
    protected void createViewRoot() {
        MenuViewFactory factory = new MenuViewFactory(activity);
        menuView = factory.createView(model);
        viewRoot = menuView.getView(factory, (ViewGroup) fragmentView.findViewById(R.id.remoteRoot));
        menuView.showTiles();
    }

    @Override
    protected String getConfigFile() {
        return "remote.xml";
    }

    @Override
    protected int getFragmentRootId() {
        return R.id.remoteRoot;
    }


}
