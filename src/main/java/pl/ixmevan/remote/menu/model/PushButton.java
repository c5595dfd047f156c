/*
 * Button control that maps its hit, make and break key events to Commands groups registered by
 * action. It also shows an optional icon loaded in the background.
 */
package pl.ixmevan.remote.menu.model;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.resource.LoaderListener;

public class PushButton extends AbstractMenuControl implements LoaderListener<Object>, Commandable {
	private String icon;
	private Drawable image;
    private HashMap<String,Commands> commands = new HashMap<>();

    public PushButton(ConnectionManager connectionManager, Map<String, String> attrs) {
        super(connectionManager, attrs);
        icon = attrs.get("icon");
		// Only a null icon skips loading. Unlike Page, the stored icon has no icons/ prefix.
		if (icon != null) {
			getBitmap("icons/" + icon, this);
		}
	}

    @Override
    public void setCommands(Commands comm) {
        commands.put(comm.getAction(), comm);
    }

    /**
     * An action with no registered group is silently ignored.
     */
    public void sendKey(String action) {
        Commands cmds = commands.get(action);
        if (cmds != null) cmds.send();
    }

    public void keyHit() {
        sendKey("hit");
    }

    public void keyMake() {
        sendKey("make");
    }

    public void keyBreak() {
        sendKey("break");
    }

    @Override
    public void onLoaded(String path, Object res) {
        // As in Page, image stays null until loading finishes, and then the view is asked to
        // refresh.
        image = (BitmapDrawable) res;
        updateView();
    }

    public Drawable getImage() {
		return image;
	}

	public String getIcon() {
		return icon;
	}
}
