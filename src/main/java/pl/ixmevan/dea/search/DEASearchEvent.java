package pl.ixmevan.dea.search;

import pl.ixmevan.dea.DEAConnection;
import pl.ixmevan.events.Event;

/**
 * DEA Search provider events
 */
public class DEASearchEvent extends Event {

    /**
     * Event types: node found, node did not respond
     */
    public static final String
    	NODE_FOUND = "found",
    	NOT_FOUND = "notFound";

    /**
     * name, serial and version are null for NOT_FOUND events.
     */
    public String name, serial, version;
    /**
     * Set by the provider after the event is constructed.
     */
    public DEAConnection node;


    public DEASearchEvent(String type, String name, String serial, String version) {
        super(type);
        this.name = name;
        this.serial = serial;
        this.version = version;
    }
}
