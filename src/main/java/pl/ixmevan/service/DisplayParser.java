/*
 * Builds a Display model tree from screen XML. startTag maps each element name to a model object,
 * and push links that object to its parent before stacking it: screens go into the display and
 * controls into layers. getResult returns the root, which must be a display element.
 */
package pl.ixmevan.service;

import java.util.HashMap;

import org.xml.sax.SAXException;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.screen.model.AbstractScreenControl;
import pl.ixmevan.screen.model.Dimmer;
import pl.ixmevan.screen.model.Display;
import pl.ixmevan.screen.model.Image;
import pl.ixmevan.screen.model.Layer;
import pl.ixmevan.screen.model.Light;
import pl.ixmevan.screen.model.OnOff;
import pl.ixmevan.screen.model.Screen;
import pl.ixmevan.screen.model.Switch;
import pl.ixmevan.screen.model.Temperature;
import pl.ixmevan.screen.model.Text;
import pl.ixmevan.screen.model.Value;
import pl.ixmevan.screen.model.Video;

public class DisplayParser extends AbstractParser<Display> {

	public DisplayParser(ConnectionManager connection) {
		super(connection);
	}

	@Override
	public Display getResult() {
		return (Display) rootTag;
	}

	@Override
	public void push(Object child) {
		// Other parent and child pairs are stacked without being linked, for example a control
		// directly under a screen.
		if (currentTag != null) {
			if (currentTag instanceof Layer && child instanceof AbstractScreenControl)
				((Layer) currentTag).addControl((AbstractScreenControl) child);
			else if (currentTag instanceof Display && child instanceof Screen)
				((Display) currentTag).addScreen((Screen) child);
		}
		super.push(child);
	}

	@Override
	protected Object startTag(String uri, String name, HashMap<String, String> attributes) throws SAXException {

		if ("display".equals(name))
			return new Display(connection, attributes);

		// getResult casts rootTag, so screen, layer and switch elements need a display root, or
		// the cast throws.
		if ("screen".equals(name))
			return new Screen(connection, attributes, getResult());
		if ("layer".equals(name))
			return new Layer(connection, attributes, getResult());

		if ("light".equals(name))
			return new Light(connection, attributes);

		if ("text".equals(name))
			return new Text(connection, attributes);

		if ("onoff".equals(name))
			return new OnOff(connection, attributes);

		if ("dimmer".equals(name))
			return new Dimmer(connection, attributes);

		if ("value".equals(name))
			return new Value(connection, attributes);

		if ("switch".equals(name))
			return new Switch(connection, attributes, getResult());

		if ("temperature".equals(name))
			return new Temperature(connection, attributes);

		if ("image".equals(name))
			return new Image(connection, attributes);

		// currentTag is still the parent here because push runs after startTag, so a video must
		// sit directly inside a layer.
		if ("video".equals(name))
			return new Video(connection, attributes, ((Layer) currentTag).getId());

		// Unknown names yield the name string, which is stacked but linked to nothing.
		return super.startTag(uri, name, attributes);
	}

	@Override
	protected void endTag(String uri, String name) throws SAXException {
		// endTag runs before pop, so depth 1 means the root itself is closing; the tree is
		// complete, and the first screen is made visible.
		if (currentDepth == 1)
			getResult().makeFirstScreenVisible();
		super.endTag(uri, name);

	}

}
