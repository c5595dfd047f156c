/*
 * Builds a Menu object tree from SAX-style element callbacks. startTag turns each element name
 * into a model object, passing it the connection manager and the element's attributes. push then
 * attaches that object to the tag that is current when it arrives, before handing it to the
 * superclass. Containers collect controls, Commandable tags take one Commands block, Select
 * collects Option entries and Commands collects Command entries. getResult returns the root, cast
 * to Menu.
 */
package pl.ixmevan.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.xml.sax.SAXException;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.remote.menu.model.AbstractMenuContainer;
import pl.ixmevan.remote.menu.model.AbstractMenuControl;
import pl.ixmevan.remote.menu.model.Banner;
import pl.ixmevan.remote.menu.model.Camera;
import pl.ixmevan.remote.menu.model.Command;
import pl.ixmevan.remote.menu.model.Commandable;
import pl.ixmevan.remote.menu.model.Commands;
import pl.ixmevan.remote.menu.model.DimLight;
import pl.ixmevan.remote.menu.model.DimLightMinMax;
import pl.ixmevan.remote.menu.model.IdsZone;
import pl.ixmevan.remote.menu.model.Menu;
import pl.ixmevan.remote.menu.model.OnOff;
import pl.ixmevan.remote.menu.model.Option;
import pl.ixmevan.remote.menu.model.Page;
import pl.ixmevan.remote.menu.model.PushButton;
import pl.ixmevan.remote.menu.model.RGB;
import pl.ixmevan.remote.menu.model.Scenes;
import pl.ixmevan.remote.menu.model.Section;
import pl.ixmevan.remote.menu.model.Select;
import pl.ixmevan.remote.menu.model.Sensor;
import pl.ixmevan.remote.menu.model.Shades;
import pl.ixmevan.remote.menu.model.Temperature;
import pl.ixmevan.remote.menu.model.Text;
import pl.ixmevan.remote.menu.model.Time;
import pl.ixmevan.remote.menu.model.Value;
import pl.ixmevan.remote.menu.model.Visualisation;

/**
 * Parser koncentratora
 */
public class MenuParser extends AbstractParser<Menu> {

	/**
	 * Element names that become Command objects, but only when the current tag is a Commands
	 * block. For example, a channel element inside commands yields a Command named channel, while
	 * the same element anywhere else falls through to the superclass.
	 */
	private HashSet COMMANDS = new HashSet<>( Arrays.asList( new String[] { "variable", "channel", "output", "motors", "relays", "keys", "keylocks", "scene", "register" } ) );
	
	public MenuParser(ConnectionManager connection) {
		super(connection);
	}

	/**
	 * The cast assumes the root tag is a Menu, which startTag creates only for a remote element;
	 * any other non-null root type makes it throw ClassCastException.
	 */
	@Override
	public Menu getResult() {
		return (Menu) rootTag;
	}

	/**
	 * Links the new tag to its parent by the runtime types of both. A pair that matches none of
	 * the four rules, or a tag arriving while there is no current tag, is not linked but is still
	 * passed to the superclass. Linking is done before the superclass call, while currentTag is
	 * still the tag that was current when this one arrived.
	 */
	@Override
	public void push( Object tag ) {
		if ( currentTag != null ){
			if ( currentTag instanceof AbstractMenuContainer && tag instanceof AbstractMenuControl ) {
				AbstractMenuContainer cnt = (AbstractMenuContainer) currentTag;
				cnt.addControl( (AbstractMenuControl) tag );
			} else if ( currentTag instanceof Commandable && tag instanceof Commands ) {
				((Commandable) currentTag ).setCommands( (Commands) tag );
			} else if ( currentTag instanceof Select && tag instanceof Option ) {
				((Select) currentTag ).addOption( (Option) tag );
			} else if ( currentTag instanceof Commands && tag instanceof Command ) {
				((Commands) currentTag ).addCommand( (Command) tag );
			}
 		} 
		super.push(tag);
	}
	
	
	/**
	 * Maps an element name to a new model object by exact, case-sensitive comparison. Several
	 * names share one class: dimmer gives DimLightMinMax, regulator and temperature both give
	 * Temperature, meter and value give Value, and shade and updownstop give Shades.
	 */
	@Override
	protected Object startTag(String nsuri, String localName, HashMap<String, String> att) throws SAXException {
		if ( "remote".equals( localName ) ) {
			return new Menu( connection, att );
		}
		if ( "page".equals( localName ) ) {
			return new Page( connection, att );
		}
		if ( "section".equals( localName ) ) {
			return new Section( connection, att );
		}
		if ( "scenes".equals( localName ) ) {
			return new Scenes( connection, att );
		}
		if ( "visualisation".equals( localName ) ) {
			return new Visualisation( connection, att );
		}		
		if ( "banner".equals( localName ) ) {
			return new Banner( connection, att );
		}
		if ( "rgb".equals( localName ) ) {
			return new RGB( connection, att );
		}
		if ( "dimlight".equals( localName ) ) {
			return new DimLight( connection, att );
		}					
		if ( "dimmer".equals( localName ) ) {
			return new DimLightMinMax( connection, att );
		}
		if ( "ids_zone".equals( localName ) ) {
			return new IdsZone( connection, att );
		}
		// Six element names produce a Sensor that differs only in the SensorType passed, and three
		// names below produce OnOff with an OnOffType, so the element name survives only as that
		// type.
		if ( "sensor".equals( localName ) ) {
			return new Sensor( connection, att, Sensor.SensorType.SENSOR );
		}
		if ( "status".equals( localName ) ) {
			return new Sensor( connection, att, Sensor.SensorType.STATUS );
		}
		if ( "ids_in".equals( localName ) ) {
			return new Sensor( connection, att, Sensor.SensorType.IDS_I );
		}
		if ( "ids_out".equals( localName ) ) {
			return new Sensor( connection, att, Sensor.SensorType.IDS_O );
		}
		if ( "bit".equals( localName ) ) {
			return new Sensor( connection, att, Sensor.SensorType.BIT );
		}	
		if ( "relay".equals( localName ) ) {
			return new Sensor( connection, att, Sensor.SensorType.RELAY );
		}
		if ( "onofflight".equals( localName ) ) {
			return new OnOff( connection, att, OnOff.OnOffType.OUTPUT );
		}
		if ( "onoff".equals( localName ) ) {
			return new OnOff( connection, att, OnOff.OnOffType.RELAY );
		}
		if ( "toggle".equals( localName ) ) {
			return new OnOff( connection, att, OnOff.OnOffType.CHANNEL );
		}
		if ( "temperature".equals( localName ) ) {
			return new Temperature( connection, att );
		}
		if ( "regulator".equals( localName ) ) {
			return new Temperature( connection, att );
		}
		if ( "time".equals( localName ) ) {
			return new Time( connection, att );
		}
		if ( "text".equals( localName ) ) {
			return new Text( connection, att );
		}
		if ( "value".equals( localName ) ) {
			return new Value( connection, att );
		}
		if ( "meter".equals( localName ) ) {
			return new Value( connection, att );
		}
		if ( "shade".equals( localName ) ) {
			return new Shades( connection, att );
		}
		if ( "updownstop".equals( localName ) ) {
			return new Shades( connection, att );
		}		
		if ( "camera".equals( localName ) ) {
			return new Camera( connection, att );
		}
		if ( "pushbutton".equals( localName ) ) {
			return new PushButton( connection, att );
		}
		if ( "select".equals( localName ) ) {
			return new Select( connection, att );
		}
		// Option is the only object built without the connection manager; it receives just the
		// attributes.
		if ( "option".equals( localName ) ) {
			return new Option( att );
		}
		if ( "commands".equals( localName ) ) {
			return new Commands( connection, att );
		}
		// Reads currentTag as it stands when the element starts, so a command name is recognised
		// only directly inside commands. Every name not matched here goes to the superclass.
		if ( COMMANDS.contains( localName ) && currentTag instanceof Commands ) {
			return new Command( connection, localName, att );
		}
		
		return super.startTag(nsuri, localName, att);
	}
}
