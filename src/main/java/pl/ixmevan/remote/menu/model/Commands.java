/*
 * Group of commands sent together for one action, such as a push button's hit, make or break key.
 * Commands are added one by one. send then turns them into a single message on the
 * noChannelXmlCommand channel.
 */
package pl.ixmevan.remote.menu.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Commands extends AbstractMenuControl {
    private final String action;
    private List<Command> list = new ArrayList<>();

    public Commands(ConnectionManager connectionManager, Map<String, String> attrs) {
        super(connectionManager, attrs);
        action = attrs.get("action");
    }

    public String getAction() {
        return action;
    }

    public void addCommand(Command command) {
        list.add(command);
    }

    /**
     * A single command's text goes out as is. With no commands, or a single null entry, the
     * message stays empty and nothing is sent. Two commands A and B go out as A and B, each on its
     * own line, between the opening and closing tags.
     */
    public void send() {
        String value = "";
        if (list != null) {
            if (list.size() > 1) {
                // several commands are wrapped in a single <commands> block
                value = "<commands>\n";
                for (Command command : list) {
                    value += command.getValue() + "\n";
                }
                value += "</commands>";
            } else if (!list.isEmpty()) {
                Command command = list.get(0);
                if (command != null) {
                    value = command.getValue();
                }
            }
        }
        if (!"".equals(value)) {
            send("noChannelXmlCommand", value);
        }
    }

}
