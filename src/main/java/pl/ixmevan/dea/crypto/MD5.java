/*
 * Computes the MD5 digest of a ByteArray's valid bytes with one shared static MessageDigest,
 * returning a new 16-byte ByteArray or null on failure.
 */
package pl.ixmevan.dea.crypto;

import java.security.MessageDigest;

import pl.ixmevan.dea.ByteArray;

public class MD5 {
	private static MessageDigest md;

	static {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static ByteArray hash(ByteArray data) {
		md.reset();
		ByteArray ret = new ByteArray();
		try {
			md.update(data.bytes, 0, data.length());
			ret.writeBytes(md.digest());
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}
}
