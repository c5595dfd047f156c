/*
 * Menu page that holds child controls, an optional icon loaded in the background, and Commands
 * groups keyed by action. When the icon finishes loading, onLoaded stores the image and asks for a
 * view refresh.
 */
package pl.ixmevan.remote.menu.model;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.resource.LoaderListener;

public class Page extends AbstractMenuContainer implements LoaderListener<Object>, Commandable {

    String icon;
    int pageId;
    Drawable image;

    private HashMap<String,Commands> commands = new HashMap<>();

    public Page(ConnectionManager connectionManager, Map<String, String> attrs) {
        super(connectionManager, attrs);
        icon = attrs.get("icon");
        // A null or empty icon skips loading. Otherwise the stored icon keeps the icons/ prefix,
        // which is what getIcon and writeToParcel return.
        if (icon != null && !"".equals(icon)) {
            icon = "icons/" + icon;
            getBitmap(icon, this);
        }
    }

    @Override
    public void setCommands(Commands comm) {
        // A later group with the same action replaces the earlier one.
        commands.put(comm.getAction(), comm);
    }

    /**
     * Writes icon, label and channel in that order, so a reader must read them back in the same
     * order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeString(label);
        dest.writeString(channel);
    }

    public int describeContents() {
        return 0;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Stays 0 until setPageId is called.
     */
    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public Drawable getImage() {
        return image;
    }

    @Override
    public void onLoaded(String url, Object res) {
        // image stays null until this runs. A non-null result that is not a BitmapDrawable throws
        // ClassCastException.
        image = (BitmapDrawable) res;
        updateView();
    }

}
