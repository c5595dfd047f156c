/*
 * Switchable control tied to a channel. The constructor reads the channel, the optional on/off
 * commands, an extra parameter and a theme, and registers for channel state. onStateChange stores
 * the state as an integer value, which getText, click and the subclasses read. on and off send
 * either the custom command or "on"/"off" on the channel, with the parameter appended.
 */
package pl.ixmevan.screen.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.client.Theme;
import pl.ixmevan.dea.resource.LoaderListener;

public class OnOff extends AbstractScreenControl implements LoaderListener<Theme> {

    public static final String MODE_DIMMER = "dimmer";
    public static final String MODE_NONE = "none";
    public static final String MODE_ONOFF = "onoff";
    public static final String MODE_PIN = "pin";
    
	protected String channel;
    private String param;
    private String cmdOn;
    private String cmdOff;

	private String themeName;
    private Theme theme;
    
    private int size;
    
    protected int value;
    protected String mode;

    public OnOff(ConnectionManager cnx, Map<String, String> attributes) {
        super(cnx, attributes);
        
        this.channel = attributes.get("channel");
        this.param = attributes.get("param");
        this.cmdOn = attributes.get("on");
        this.cmdOff = attributes.get("off");
        
        this.size = parseInt(attributes, "size", 20);
        this.themeName = attributes.get("theme");
        if (themeName != null) {
        	getTheme(themeName, this);
        }
     
        if (channel != null) {
        	// Without a channel the control never receives state, so value stays 0.
        	register(this, channel);
        }
        if (this.param == null) {
            this.param = "";
        }
        // The parameter is kept with a leading separator, or as "" when empty: "5" becomes ";5",
        // so on() sends "on;5" on the channel.
        if (!this.param.isEmpty()) {
        	this.param = ";" + this.param;
        }
        // Base mode is on/off; Dimmer and Light overwrite it after this constructor returns.
        this.mode = MODE_ONOFF;
        this.code = attributes.get("code");
    }

    public int getState() {
        return value;
    }

    public Theme getTheme() {
        return theme;
    }

    public int getSize() {
        return size;
    }

    public String getText() {
    	return value == 0 ? "OFF" : "ON";
    }
    
    public String getMode() {
    	return mode;
    }

    @Override
    public void onStateChange(String channel, String state) {
        // State text is parsed to an int, with 0 as the fallback; any non-zero value counts as on.
        value = parseInt(state, 0);
    }
    
    public void click() {
    	if (value != 0) {
    		off();
    	} else {
    		on();
    	}
    }
    
    @Override
    public void onLoaded(String resource, Theme theme) {
        this.theme = theme;
        updateView();
    }
    
    public void on() {
        if (cmdOn != null) {
        	// A custom command is sent with the parameter appended and no channel; otherwise "on"
        	// plus the parameter goes to the channel.
        	send(cmdOn + param);            
        } else {
        	send(channel, "on" + param);
        }
    }
    
    public void off() {
        if (cmdOff != null) {
        	send(cmdOff + param);            
        } else {
        	send(channel, "off" + param);
        }
    }
    
    public String getChannel() {
        return channel;
    }
    
    public String getThemeName() {
    	return themeName;
    }
    
    private String code;
    
    /**
     * A control with a code attribute counts as protected.
     */
    public boolean isProtected() {
    	return code != null;
    }
    
    public String getCode() {
    	return code;
    }
    
    public boolean isDimmer() {
    	// Compared without regard to case, so a control attribute of "Dimmer" also selects dimmer
    	// mode.
    	return MODE_DIMMER.equalsIgnoreCase(mode);
    }
    
	@Override
	public int getDefaultColor() {
		return 0xffffffff;
	}	

}
