/*
 * Packet model: fixed type and flags plus numbered attributes that callers fill and read back with
 * casts; getFunction extracts the function bits the connector uses for logging and timeout keys.
 */
package pl.ixmevan.dea;

/**
 * The function number is the low 6 bits of type.
 */
public class DEAPacket {

	public final int type;
	public final int flags;
	public int ticks = 0;
	public int repeats = 0;

	DEAPacketAttributes attr;

	public DEAPacket(int type, int flags) {
		attr = new DEAPacketAttributes();
		this.type = type;
		this.flags = flags;
	}

	public void addAll(DEAPacketAttributes attributes) {
		attr.addAll(attributes.getAll());
	}

	public void put(int attribute, Object value) {
		attr.put(attribute, value);
	}

	public Object get(int attribute) {
		return attr.get(attribute);
	}

	public Object get(int key, Object defaultValue) {
		return attr.get(key, defaultValue);
	}

	public Integer getSeq() {
		// Returns null when no sequence attribute is set; a value of another type throws
		// ClassCastException.
		return (Integer) attr.get(DEAProtocol.A_SEQUENCE);
	}

	public void setSeq(int sequence) {
		attr.put(DEAProtocol.A_SEQUENCE, sequence);
	}

	public ByteArray getByteArray(int attribute) {
		return (ByteArray) attr.get(attribute);
	}

	public String getString(int attribute) {
		return (String) attr.get(attribute);
	}

	public byte[] getBytes(int attribute) {
		return (byte[]) attr.get(attribute);
	}

	public String toString() {
		return DEAProtocol.dump(this);
	}

	public int getFunction() {
		return type & DEAProtocol.FUNCTION_MASK;
	}

}
