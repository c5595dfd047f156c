/*
 * Map from attribute number to value, wrapping a HashMap.
 */
package pl.ixmevan.dea;

import java.util.HashMap;
import java.util.Map;

public class DEAPacketAttributes {

	HashMap<Integer, Object> attr;

	public DEAPacketAttributes() {
		attr = new HashMap<Integer, Object>();
	}

	public void put(int attribute, Object value) {
		attr.put(attribute, value);
	}

	public Object get(int attribute) {
		return attr.get(attribute);
	}

	public Object get(int key, Object defaultValue) {
		// containsKey separates a key mapped to null, which returns null, from a missing key,
		// which returns defaultValue.
		return attr.containsKey(key) ? attr.get(key) : defaultValue;
	}

	public Map<? extends Integer, ?> getAll() {
		// Returns the live map, so changes made through it alter these attributes.
		return attr;
	}

	public void addAll(Map<? extends Integer, ?> all) {
		attr.putAll(all);
	}

	public Iterable<? extends Map.Entry<Integer, Object>> entrySet() {
		return attr.entrySet();
	}

}
