/*
 * Base for remote-control widgets that read and write device state through a ConnectionManager.
 * Subscribing with register(listener, state) adds the listener and immediately delivers the
 * current value, so initial rendering and later changes take the same onEvent path. Each event
 * calls onStateChange and then refreshes every registered Updateable view. Commands go out through
 * send, either as a name and value or as one "name=value" string. Static helpers turn attribute
 * maps into ints, floats, colours and LCN channel names, with defaults.
 */
package pl.ixmevan.remote;

import android.os.Bundle;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlSerializer;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.client.Theme;
import pl.ixmevan.dea.resource.LoaderListener;
import pl.ixmevan.dea.state.DEAStateEvent;
import pl.ixmevan.events.EventListener;
import pl.ixmevan.remote.util.Observable;
import pl.ixmevan.remote.util.Updateable;

public abstract class AbstractControl implements EventListener<DEAStateEvent>, Observable {

  public static final int UPDATE_DELAY = 30 * 1000;

  private static final Logger log = Logger.getLogger(AbstractControl.class.getName());

  protected ConnectionManager connection;

  public AbstractControl(ConnectionManager connection) {
    this.connection = connection;
  }

  public ConnectionManager getConnection() {
    return connection;
  }

  @SuppressWarnings("WeakerAccess")
  public void getTheme(String themeName, LoaderListener<Theme> listener) {
    // A theme name becomes a path, e.g. "dark" gives "themes/dark.theme".
    connection.getTheme("themes/" + themeName + ".theme", listener);
  }

  public void getBitmap(String path, LoaderListener<Object> listener) {
    connection.getBitmap(path, listener);
  }

  public String getState(String state) {
    return connection.getState(state);
  }

  public static final int getInt(String s) {
    return getInt(s, 0);
  }

  /**
   * "on" and "off" are checked before null and numbers, so they map to 1 and 0 whatever the
   * default is.
   */
  public static final int getInt(String s, int defaultValue) {

    // on / off use case
    if ("on".equals(s)) {
      return 1;
    } else if ("off".equals(s)) {
      return 0;
    }

    // Basic use case of string being null
    if (s == null) {
      return defaultValue;
    }

    // Parse as an English-locale number
    try {
      // The English locale keeps '.' as the decimal point and ',' as grouping whatever the device
      // locale is. So "1,234" gives 1234 and "12.7" gives 12 after intValue truncates. Parsing
      // stops at the first non-numeric character, so "5px" gives 5, while "abc" falls to the
      // default.
      return NumberFormat.getInstance(Locale.ENGLISH).parse(s).intValue();
    } catch (Exception ignored) {
    }

    return defaultValue;
  }

  public String parseString(Map<String, String> attr, String attrName, String defaultValue) {
    String value = parseString(attr, attrName);
    return value != null ? value : defaultValue;
  }

  /**
   * An empty string counts as absent, so an attribute set to "" yields null here and the default
   * in the three-argument overload.
   */
  public String parseString(Map<String, String> attr, String attrName) {
    String value = attr.get(attrName);
    if (notEmpty(value)) {
      return value;
    }
    return null;
  }

  public boolean notEmpty(String value) {
    return value != null && value.length() > 0;
  }

  public boolean notEmpty(Map<String, String> attr, String attrName) {
    return notEmpty(attr.get(attrName));
  }

  /**
   * Example: seg=0, node=12, num=3 with subsystem "OUT" gives "LCN.OUT.0.12.3". A missing
   * attribute becomes 0.
   */
  public static String lcnChannel(Map<String, String> attr, String subsystem) {
    return String.format(
        Locale.ENGLISH,
        "LCN.%s.%d.%d.%d",
        subsystem,
        parseInt(attr, "seg", 0),
        parseInt(attr, "node", 0),
        parseInt(attr, "num", 0)
    );
  }

  public static final Integer parseInt(Map<String, String> attrs, String attrName, Integer defaultValue) {
    return parseInt(attrs.get(attrName), defaultValue);
  }

  /**
   * Static method that allows parsing integers.
   *
   * @param value        value that should contain an integer value
   * @param defaultValue value that is returned if value is null
   * @return Integer
   */
  public static final Integer parseInt(String value, Integer defaultValue) {
    try {
      // A null value with a null default makes intValue throw, so the catch logs and returns null.
      if (value == null) {
        return defaultValue.intValue();
      }
      // Non-null input goes through getInt with default 0, so "abc" gives 0 rather than
      // defaultValue.
      return getInt(value);
    } catch (Exception ignored) {
      log.warning("parseInt(\"" + value + "\")  returning default value " + defaultValue);
      return defaultValue;
    }
  }

  public static final int parseColor(Map<String, String> attr, String attrName, int defaultValue) {
    String value = attr.get(attrName);
    if (value != null) {
      try {
        if (value.startsWith("0x")) {
          // Full opacity is ORed in, so "#336699" gives 0xff336699. Eight hex digits above
          // 7fffffff overflow parseInt and fall back to defaultValue, as do unrecognised colour
          // names.
          return 0xff000000 | Integer.parseInt(value.substring(2), 16);
        } else if (value.startsWith("#")) {
          return 0xff000000 | Integer.parseInt(value.substring(1), 16);
        } else if ("white".equals(value)) {
          return 0xffffffff;
        } else if ("black".equals(value)) {
          return 0xff000000;
        } else if ("blue".equals(value)) {
          return 0xff0000ff;
        } else if ("red".equals(value)) {
          return 0xffff0000;
        } else if ("green".equals(value)) {
          return 0xff00ff00;
        }
      } catch (Exception ignored) {
      }
    }
    return defaultValue;
  }

  public static final Float parseFloat(Map<String, String> attrs, String attrName, Float defaultValue) {
    return parseFloat(attrs.get(attrName), defaultValue);
  }

  public static final Float parseFloat(String value, Float defaultValue) {
    try {
      // Unparsable text prints a stack trace and returns the default.
      return value != null ? new Float(value) : defaultValue;
    } catch (Exception e) {
      e.printStackTrace();
      return defaultValue;
    }
  }

  /* Handling state */

  protected void send(String value) {
    if (value != null) {
      // Splits at the first '=', so "a=b=c" sends name "a" with value "b=c". A null string or one
      // without '=' sends nothing.
      int index = value.indexOf("=");
      if (index != -1) {
        send(value.substring(0, index), value.substring(index + 1));
      }
    }
  }

  protected void send(String name, String value) {
    connection.command(name, value);
  }

  protected void register(EventListener<DEAStateEvent> listener, String state) {
    connection.addEventListener(state, listener);
    // Delivers the current value right after subscribing, so the listener starts in sync without
    // waiting for a change.
    listener.onEvent(new DEAStateEvent(state, getState(state)));
  }

  @SuppressWarnings("WeakerAccess")
  protected void unregister(EventListener<DEAStateEvent> listener, String state) {
    connection.removeEventListener(state, listener);
  }

  /**
   * Each view is updated once when registered and again after every state event.
   */
  private ArrayList<Updateable> registeredViews = new ArrayList<Updateable>();

  @Override
  public void register(Updateable view) {
    this.registeredViews.add(view);
    view.update();
  }

  @Override
  public void unregister(Updateable view) {
    this.registeredViews.remove(view);
  }

  public void updateView() {
    for (Updateable v : registeredViews) {
      v.update();
    }
  }

  @Override
  public final void onEvent(DEAStateEvent event) {
    onStateChange(event.type, event.value);
    updateView();
  }

  /**
   * Builds one element with an attribute per map entry, in the map's iteration order. For example,
   * rootTag "cmd" with {id=5} gives a cmd element with id="5". No XML declaration is written,
   * because startDocument is never called. On IOException, whatever was written so far is
   * returned.
   */
  public String buildXmlCommand(String rootTag, Map<String, String> values) {
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    try {

      // Setup generation
      serializer.setOutput(writer);
      // opening root tag
      serializer.startTag("", rootTag);

      for (Map.Entry<String, String> e : values.entrySet()) {
        serializer.attribute("", e.getKey(), e.getValue());
      }

      // closing root tag
      serializer.endTag("", rootTag);

      //  Flush
      serializer.endDocument();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return writer.toString();
  }

  public static HashMap<String, String> bundleToMap(Bundle b) {
    HashMap<String, String> attr = new HashMap<String, String>();
    for (String key : b.keySet()) {
      // getString returns null for non-string values, so such keys map to null.
      attr.put(key, b.getString(key));
    }
    return attr;
  }

  /**
   * Does nothing by default. Subclasses override it to react to a state name and its new value
   * before views update.
   */
  public void onStateChange(String state, String value) {
  }

}
