/*
 * Keeps each session's DEAState in step with the device. It installs handlers for packet codes 33
 * (onStateNotify) and 161 (onStateReply), and a listener for the session's PAIRED event. On
 * pairing, the state is zeroed and packet 97 is sent. A 161 reply restarts sequence tracking at 1.
 * A 33 notification either advances the expected sequence or, after a long enough gap, sends
 * packet 97 again.
 */
package pl.ixmevan.dea.state;

import pl.ixmevan.dea.DEAManager;
import pl.ixmevan.dea.DEAPacket;
import pl.ixmevan.dea.DEAPacketEvent;
import pl.ixmevan.dea.DEAProtocol;
import pl.ixmevan.dea.session.DEASession;
import pl.ixmevan.dea.session.DEASessionEvent;
import pl.ixmevan.dea.session.DEASessionState;
import pl.ixmevan.events.EventListener;

public class DEAStateProvider {

  /**
   * Milliseconds since the last reply or refresh after which an out-of-sequence notification
   * triggers a refresh instead of just resynchronising.
   */
  private static final long STATE_REFRESH_THRESHOLD = 500; // 0.5 sec

  private DEAManager dea;

  public DEAStateProvider(DEAManager dea) {

    this.dea = dea;

    dea.session.addHandler(33, onStateNotify);
    dea.session.addHandler(161, onStateReply);
    dea.session.addEventListener(DEASessionState.PAIRED.toString(), onSessionConnected);

  }

  /**
   * Stamping lastReplyTimestamp here means further out-of-sequence notifications within the next
   * 500 ms resynchronise instead of sending another packet 97.
   */
  private void refresh(DEASession session) {
    DEAPacket queryCommand = new DEAPacket(97, 0);
    session.sender.send(queryCommand);
    session.state.lastReplyTimestamp = System.currentTimeMillis();
  }

  private EventListener<DEAPacketEvent> onStateNotify = new EventListener<DEAPacketEvent>() {

    @Override
    public void onEvent(DEAPacketEvent event) {

      DEAPacket packet = event.packet;

      String name = (String) packet.get(DEAProtocol.A_CHANNEL);
      String value = (String) packet.get(DEAProtocol.A_STRING);
      Integer sequence = (Integer) packet.get(DEAProtocol.A_SEQUENCE);

      DEASession session = dea.session.findSession(event.address);

      // Notifications need a confirmed session, while onStateReply accepts any known session.
      if (session == null || !session.confirmed) {
        return;
      }

      DEAState state = session.state;

      // A null or zero sequence skips tracking, but the value is still stored below.
      if (sequence != null && sequence != 0) {
        long timeSinceLast = System.currentTimeMillis() - state.lastReplyTimestamp;

        // Example: expected 5, notification 7 arrives 200 ms after the last reply, so the expected
        // value becomes 8. The same notification 600 ms later sends a refresh and leaves it at 5
        // until a reply sets 1.
        if (sequence != state.sequence) {
          if (timeSinceLast > STATE_REFRESH_THRESHOLD) {
            // Out of sequence, and it took too long - let's refresh!
            refresh(session);
          } else {
            // Out of sequence, but we haven't waited enough yet.
            state.sequence = sequence + 1;
          }
        } else {
          // Expected sequence number: just bump the value.
          state.sequence++;
        }
      }

      // Applied in every case, even right after a refresh was requested.
      state.set(name, value);
    }

  };

  private EventListener<DEAPacketEvent> onStateReply = new EventListener<DEAPacketEvent>() {
    @Override
    public void onEvent(DEAPacketEvent event) {

      DEAPacket packet = event.packet;

      String name = (String) packet.get(DEAProtocol.A_CHANNEL);
      String value = (String) packet.get(DEAProtocol.A_STRING);

      DEASession session = dea.session.findSession(event.address);

      if (session == null) {
        return;
      }

      DEAState state = session.state;

      // The reply restarts tracking, so the next notification is expected to carry sequence 1 and
      // the 500 ms window starts now.
      state.lastReplyTimestamp = System.currentTimeMillis();
      state.sequence = 1;

      state.set(name, value);
    }
  };

  private EventListener<DEASessionEvent> onSessionConnected = new EventListener<DEASessionEvent>() {
    @Override
    public void onEvent(DEASessionEvent event) {
      // Existing values drop to "0" first, so listeners see a reset before fresh replies arrive.
      event.session.state.reset();
      refresh(event.session);
    }
  };

}
