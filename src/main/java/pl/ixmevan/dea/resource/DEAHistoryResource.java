/*
 * Decodes a channel's temperature history from a downloaded resource, or wraps an existing item
 * list; isValid reports whether decoding finished.
 */
package pl.ixmevan.dea.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import pl.ixmevan.dea.ByteArray;

public class DEAHistoryResource {
	private static final Logger log = Logger.getLogger(DEAHistoryResource.class.getName());
	private List<DEAHistoryItem> items;
	private String channel;
	private boolean valid;

	public DEAHistoryResource(List<DEAHistoryItem> items) {
		valid = true;
		this.items = items;
	}

	public DEAHistoryResource(DEAResource resource) {
		valid = false;
		this.channel = resource.name;
		ByteArray ba = resource.content;
		StringBuffer nameBuffer = new StringBuffer();
		byte b;
		// Reads a zero-terminated channel name one byte at a time, which must equal the resource
		// name.
		while ((b = ba.readByte()) != 0) {
			nameBuffer.append(new String(new byte[] { b }));
		}
		if (!nameBuffer.toString().equals(channel)) {
			// data belongs to another channel
			return;
		}
		// The start time arrives in seconds and is converted to milliseconds.
		long timestamp = (long) ba.readUnsignedInt() * 1000;
		int vtFlags = ba.readUnsignedShort();
		if ((vtFlags & 0x03) != 0) {
			// the two low bits must be clear
			return;
		}
		// The upper 14 bits give the sample count, e.g. flags 0x0028 mean 10 samples.
		int count = vtFlags >> 2;
		items = new ArrayList<DEAHistoryItem>(count);
		
		for (int i = 0; i < count; i++) {
			int diffTS = ba.readUnsignedShort() * 1000;
			int val = ba.readUnsignedShort();
			timestamp += diffTS;
			// Each sample holds a delta in seconds from the previous one and a value in tenths
			// offset by 1000, e.g. 1235 becomes 23.5.
			items.add(new DEAHistoryItem(timestamp, (val - 1000) * 0.1f));
		}
		valid = true;
	}
	
	public String getChannel() {
		return channel;
	}

	public List<DEAHistoryItem> getItems() {
		return items;
	}
	
	public boolean isValid() {
		return valid;
	}
}
