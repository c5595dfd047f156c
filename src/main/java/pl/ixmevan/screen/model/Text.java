/*
 * Text label that has a size and a color, white by default. It can be tied to a channel: with a
 * channel attribute it registers for state, and each state from that channel replaces the shown
 * text. Without one it keeps the text attribute.
 */
package pl.ixmevan.screen.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Text extends AbstractScreenControl {

	private final int size;

	protected String channel;
	private String text;

	public Text(ConnectionManager cnx, Map<String, String> attributes) {
		super(cnx, attributes);
		this.text = attributes.get("text");
		this.size = parseInt(attributes, "size", 20);
		this.channel = parseString(attributes, "channel");
		if (channel != null) {
			register(this, channel);
		}
	}

	@Override
	public void onStateChange(String channel, String state) {
		// Only state from this control's own channel replaces the text.
		if (this.channel.equals(channel)) {
			text = state;
		}
	}
	
	public int getSize() {
		return size;
	}
	
	public String getText() {
		return text;
	}
	
	@Override
	public int getDefaultColor() {
		return 0xffffffff;
	}
}
