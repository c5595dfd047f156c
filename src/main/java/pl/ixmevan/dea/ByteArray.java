/*
 * Growable big-endian byte buffer with a logical length kept apart from the capacity of bytes, and
 * a single cursor, position, shared by all reads and writes. Writes grow the storage through
 * enlarge and move position forward; reads move position forward too. Every mutating method clears
 * the cached hex string so toHex rebuilds it on its next call. Helpers convert to and from
 * lowercase hex text and expose or fill the buffer through streams.
 */
package pl.ixmevan.dea;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ByteArray {

	/**
	 * Backing storage whose size is the capacity, which may exceed length; writing into it
	 * directly does not clear the hex cache.
	 */
	public byte[] bytes;
	/**
	 * Count of valid bytes; toHex, compare, getInputStream and bytesAvailable use it rather than
	 * bytes.length.
	 */
	private int length;

	/**
	 * One cursor serves reading and writing, so after writing, reset it to 0 (for example with
	 * setLength) before reading back.
	 */
	public int position;

	/**
	 * @param length
	 *            - creates byte array of given length
	 */
	public ByteArray(int length) {
		bytes = new byte[length];
		this.length = length;
	}

	/**
	 * creates byte array of given size
	 * 
	 * @param array
	 *            - byte array containing data
	 * @param offset
	 *            - starting offset
	 * @param length
	 *            - size to copy
	 */
	public ByteArray(byte[] array, int offset, int length) {
		bytes = new byte[length];
		System.arraycopy(array, offset, bytes, 0, length);
		this.length = length;
	}

	/**
	 * creates empty byte array
	 */
	public ByteArray() {
		// Capacity is 32 but length stays 0, so toHex returns an empty string until something is
		// written.
		bytes = new byte[32];
	}

	public ByteArray(byte[] array) {
		this(array, 0, array.length);
		length = array.length;
	}

	public int length() {
		return length;
	}

	public void enlarge(int newLength) {
		if (bytes.length < newLength) {
			// Rounds capacity up to a power of two: newLength 33 gives getExponent(32)=5, so
			// 2^6=64; newLength 32 gives getExponent(31)=4, so 32.
			byte[] aNew = new byte[Math.max(newLength, (int) Math.pow(2, Math.getExponent(newLength - 1) + 1))];
			// Only the first length bytes are carried over into the new array.
			System.arraycopy(bytes, 0, aNew, 0, length);
			bytes = aNew;
		}
		// Length only grows here; setLength is what can shrink it.
		if (length < newLength) {
			length = newLength;
		}
	}

	public int readUnsignedByte() {
		// Adding 256 and masking maps a signed byte into 0..255, so -1 becomes 255.
		return (readByte() + 256) & 0xFF;
	}

	public int readUnsignedShort() {
		// First byte is the high byte: 0x12 then 0x34 gives 0x1234.
		return (readUnsignedByte() << 8) + readUnsignedByte();
	}

	public int readUnsignedInt() {
		// The result is an int, so input with the top bit set comes back negative: FF FF FF FF
		// gives -1.
		return (readUnsignedShort() << 16) + readUnsignedShort();
	}

	/**
	 * Copies count bytes from this cursor into byteArray at destPosition, growing the target and
	 * clearing its hex cache; the target's position does not move.
	 */
	public void readBytes(ByteArray byteArray, int destPosition, int count) {
		byteArray.enlarge(destPosition + count);
		System.arraycopy(bytes, position, byteArray.bytes, destPosition, count);
		position += count;
		byteArray.hex = null;
	}

	public void writeByte(int b) {
		enlarge(position + 1);
		bytes[position++] = (byte) b;
		hex = null;
	}

	public void writeBytes(byte[] array) {
		enlarge(position + array.length);
		System.arraycopy(array, 0, bytes, position, array.length);
		position += array.length;
		hex = null;
	}

	/**
	 * writes word (2 bytes) to array
	 * 
	 * @param w
	 *            - 16 bits to write
	 */
	public void writeShort(int w) {
		writeByte((w >> 8) & 0xFF);
		writeByte(w & 0xFF);
	}

	public byte readByte() {
		return bytes[position++];
	}

	// int and short reads as signed: only the high part carries the sign
	public int readShort() {
		// Bytes FF FE give (-1 << 8) + 254 = -2.
		return (readByte() << 8) + readUnsignedByte();
	}

	public int readInt() {
		return (readShort() << 16) + readUnsignedShort();
	}

	/**
	 * Raw UTF-8 bytes are written with no length prefix, so a reader must know the length some
	 * other way.
	 */
	public void writeUTFBytes(String s) {
		try {
			byte[] array = s.getBytes("UTF-8");
			enlarge(position + array.length);
			System.arraycopy(array, 0, bytes, position, array.length);
			position += array.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		hex = null;
	}

	/**
	 * writes double word (4 bytes) to array
	 * 
	 * @param dw
	 *            - 32 bits to write
	 */
	public void writeInt(int dw) {

		writeShort((dw >> 16) & 0xFFFF);
		writeShort(dw & 0xFFFF);
	}

	/**
	 * writes quad word (8 bytes) to array
	 * 
	 * @param qw
	 *            - 64 bits to write
	 */
	public void writeLong(long qw) {
		// High 32 bits go first, keeping the same big-endian order as writeInt.
		writeInt((int) ((qw >> 32) & 0xFFFFFFFFL));
		writeInt((int) (qw & 0xFFFFFFFFL));
	}

	public String toString() {
		return toHex();
	}

	/**
	 * Writes at an absolute index without moving position; length grows to cover that index.
	 */
	public void set(int destPosition, int val) {
		enlarge(destPosition + 1);
		bytes[destPosition] = (byte) val;
		hex = null;
	}

	/**
	 * @param length
	 *            - change size of array and reset position
	 */
	public void setLength(int length) {
		enlarge(length);
		this.length = length;
		// Resetting position lets the buffer be read or overwritten from the start.
		position = 0;
		hex = null;
	}

	/**
	 * writes given amount of data to array
	 * 
	 * @param array
	 *            - source array
	 * @param offset
	 *            - offset in source array
	 * @param count
	 *            - bytes to write
	 */
	public void writeBytes(ByteArray array, int offset, int count) {
		enlarge(position + count);
		// Reads array.bytes from the given offset regardless of array.position, and leaves
		// array.position unchanged.
		System.arraycopy(array.bytes, offset, bytes, position, count);
		position += count;
		hex = null;
	}

	public void writeBytes(ByteArray data) {
		writeBytes(data, 0, data.length());
	}

	public int bytesAvailable() {
		return length - position;
	}

	public void writeBytes(byte[] array, int offset, int count) {
		// Goes through writeByte, so capacity is checked once per byte.
		for (int i = offset; i < offset + count; i++) {
			writeByte(array[i]);
		}
	}

	/**
	 * Each int is cut to its low 8 bits by the cast in writeByte.
	 */
	public void writeBytes(int[] bs) {
		for (int b : bs) {
			writeByte(b);
		}
	}

	private int unsignedByteAt(int pos) {
		return (bytes[pos] + 256) & 0xFF;
	}

	public void rnd() {
		for (int i = 0; i < (length); i++) {
			bytes[i] = Util.rndByte();
		}
		hex = null;
	}

	public boolean compare(ByteArray in) {
		// A length mismatch is only printed; the loop checks the common prefix, so 01 02 against
		// 01 02 03 returns true.
		if (length != in.length) {
			System.out.printf("size does not match %d vs %d\n", length, in.length);
		}
		for (int i = 0; i < Math.min(length, in.length); i++) {
			if (bytes[i] != in.bytes[i]) {
				System.out.println("Different at byte " + i);
				return false;
			}
		}
		return true;
	}

	private void toHexChar(StringBuffer hexString, int n) {
		// 0x30 is '0' and 0x57 + 10 is 'a', so digits above 9 come out lowercase.
		hexString.append((char) (n <= 9 ? 0x30 + n : 0x57 + n));
	}

	private void toHex(StringBuffer hexString, int n) {
		toHexChar(hexString, n >> 4);
		toHexChar(hexString, n & 0x0F);
	}

	/**
	 * Cached result of toHex; null means it must be rebuilt.
	 */
	private String hex;

	public String toHex() {
		if (hex == null) {
			StringBuffer hexString = new StringBuffer(length * 2);
			for (int i = 0; i < length; i++) {
				toHex(hexString, unsignedByteAt(i));
			}
			hex = hexString.toString();
		}
		return hex;
	}

	public String toShortHex() {
		if (length <= 5) {
			return toHex();
		}
		// Six bytes 01 02 03 04 05 06 give "0102..0506".
		StringBuffer hexString = new StringBuffer(6);
		toHex(hexString, unsignedByteAt(0));
		toHex(hexString, unsignedByteAt(1));
		hexString.append("..");
		toHex(hexString, unsignedByteAt(length - 2));
		toHex(hexString, unsignedByteAt(length - 1));
		return hexString.toString();
	}

	private static int hexToByte(char c) {
		// Handles '0'-'9' and lowercase 'a'-'f', the form toHex produces.
		if (c <= '9') {
			return (c - '0');
		} else {
			return (c + 10 - 'a');
		}
	}

	public static ByteArray fromHex(String h) {
		if (h == null) {
			return null;
		}
		ByteArray ret = new ByteArray(h.length() / 2);
		for (int i = 0, j = 0; i < h.length();) {
			// Each character pair becomes one byte: "1f" gives 1*16 + 15 = 31.
			ret.set(j++, hexToByte(h.charAt(i++)) * 16 + hexToByte(h.charAt(i++)));
		}
		return ret;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(bytes, 0, length());
	}

	public void copyStream(InputStream inputStream) throws IOException {
		byte[] buf = new byte[1024];
		int nBytes = 0;
		// Appends at position in chunks of up to 1024 bytes until read returns -1 or 0.
		while ((nBytes = inputStream.read(buf)) > 0) {
			writeBytes(buf, 0, nBytes);
		}
	}

}
