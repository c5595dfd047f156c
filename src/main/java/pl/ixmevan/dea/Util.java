/*
 * Static helpers for the package: stream copying, random values from one shared Random, hex
 * formatting of a byte, and sleeping.
 */
package pl.ixmevan.dea;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class Util {
	public static final void copy(InputStream is, OutputStream os) throws IOException {
		byte[] a = new byte[1000];
		int l;
		// Stops when read returns 0 or -1; neither stream is closed here.
		while ((l = is.read(a)) > 0) {
			os.write(a, 0, l);
		}
	}
	
	private static Random rnd = new Random();
	
	public static byte rndByte() {
		return (byte)rnd.nextInt(256);
	}
	public static int rndInt() {
		return rnd.nextInt();
	}
	
	public static String hexByte(int b) {
		return String.format("%02x", (byte)b);
	}
	
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
}
