/*
 * Event with public loaded and total byte counts, both zero until assigned.
 */
package pl.ixmevan.events;

public class ProgressEvent extends Event {

  public static final String PROGRESS = "progress";

  public int bytesLoaded;
  public int bytesTotal;

  public ProgressEvent(String type, boolean bubbles, boolean cancelable) {
    super(type);
  }

}
