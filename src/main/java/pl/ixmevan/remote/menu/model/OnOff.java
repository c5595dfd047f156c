/*
 * Two-state switch. It picks a channel kind from its attributes, registers for that channel's
 * state, and sends on or off commands with extra parameters appended. The type passed in is only a
 * default: attributes can override it, and the chosen type decides how the channel name and the
 * parameter suffix are built. reverse swaps the meaning of both the state read and the command
 * sent.
 */
package pl.ixmevan.remote.menu.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class OnOff extends AbstractMenuControl {
    public enum OnOffType {
        OUTPUT,
        BIT,
        RELAY,
        IDS_OUT,
        CHANNEL
    }
	private String onState;
	private String offState;
    /**
     * Suffix appended to every command. It is built from attr, then parameters, then the
     * type-specific parts, each after a semicolon.
     */
    private String attr = "";
	private boolean reverse;
	private int value;

	public OnOff(ConnectionManager connectionManager, Map<String, String> attrs, OnOffType type) {
        super(connectionManager, attrs);

        if (notEmpty(attrs, "attr")) {
            attr += ";" + attrs.get("attr");
        }
        if (notEmpty(attrs, "parameters")) {
            attr += ";" + attrs.get("parameters");
        }

        onState = parseString(attrs, "onState", "on");
        offState = parseString(attrs, "offState", "off");

        String reverseAttr = attrs.get("reverse");
		String typeAttr = attrs.get("type");
        String varbit = attrs.get("bit");
        String num = attrs.get("num");
        String analog = attrs.get("analog");
        String defaultPin = attrs.get("defaultPin");

        // Each check overrides the one before it: bit sets BIT, a non-empty channel sets CHANNEL,
        // and analog sets BIT again. A known type attribute beats all of them, while an unknown
        // type value keeps the earlier choice.
        if (notEmpty(varbit)) {
			type = OnOffType.BIT;
		}
        if (notEmpty(channel)) {
            type = OnOffType.CHANNEL;
        }
        if (notEmpty(analog)) {
			type = OnOffType.BIT;
		}
        if (typeAttr != null) {
			if ("output".equals(typeAttr)) {
				type = OnOffType.OUTPUT;
			} else if ("bit".equals(typeAttr)) {
				type = OnOffType.BIT;
			} else if ("relay".equals(typeAttr)) {
				type = OnOffType.RELAY;
            } else if ("idsoutput".equals(typeAttr)) {
                type = OnOffType.IDS_OUT;
            } else if ("channel".equals(typeAttr)) {
                type = OnOffType.CHANNEL;
            }
		}

		// Any reverse value other than "0", including an empty one, turns reversing on.
		reverse = reverseAttr != null && ! "0".equals(reverseAttr);

        // CHANNEL needs no case, because the base class already registered the attribute channel
        // when one was given.
        switch (type) {
            case BIT:
                channel = "VAR.bit." + num;
                register(this, channel);
                break;
            case OUTPUT:
                // For example, attr "x" with no ramp attribute gives the suffix ";x;ramp:1", so
                // action(true) sends "on;x;ramp:1".
                attr += ";ramp:" + parseInt(attrs, "ramp", 1);
                channel = lcnChannel(attrs, "output");
                register(this, channel);
                break;
            case RELAY:
                channel = lcnChannel(attrs, "relay");
                register(this, channel);
                break;
            case IDS_OUT:
                if (defaultPin != null) {
                    attr += ";pin:" + defaultPin;
                }
                channel = "IDS.output." + num;
                register(this, channel);
                break;
        }
    }

	@Override
	public void onStateChange(String channel, String value) {
		this.value = parseInt(value, 0);
	}

	public void action(boolean on) {
		// offState is chosen when on equals reverse. With reverse set, action(true) sends offState
		// and action(false) sends onState.
		String onOffState = reverse && on || !reverse && !on ? offState : onState;
		send(channel, onOffState + attr);
	}

    public boolean isOn() {
        // An unparsable state counts as 0, which reads as off, or as on when reversed.
        return reverse ? (value == 0) : (value != 0);
    }
}
