/*
 * Announces a session state change, named after the session's current state.
 */
package pl.ixmevan.dea.session;

import pl.ixmevan.events.Event;

public class DEASessionEvent extends Event {
    public DEASession session;

    public DEASessionEvent(DEASession session) {
        super(session.sessionState.toString());
        this.session = session;
    }
}
