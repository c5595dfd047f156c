/*
 * Encodes and decodes DEA packets to and from ByteArray buffers, and renders them as text for
 * logging. serialize writes the type byte and the flags byte, then each attribute as an id byte, a
 * variable-length size and a value, then a closing zero byte. deserialize reads the same layout
 * back into a DEAPacket. The top two bits of each attribute id choose how its value is encoded, so
 * the id constants fix both meaning and wire format. Static maps, filled once in the static
 * initializer, supply the names that dump prints.
 */
package pl.ixmevan.dea;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DEAProtocol {
	public static final int DEA_PORT = 44544;
	public static final String DEA_HOST = "239.255.255.44";

	/** The relay server; system property dea.server ("host" or "host:port") overrides it. */
	public static final DEAAddress DEA_SERVER = new DEAAddress(System.getProperty("dea.server", "203.0.113.10:" + DEA_PORT), false);
    
    /*
     * Attribute id (uint8), the two top bits give the value type:
     * AT_UNSIGNED      0b00UUUUUU
     * AT_SIGNED        0b01SSSSSS
     * AT_DATA          0b10DDDDDD
     * AT_STRING        0b11SSSSSS
     * A_SEQUENCE       0b00000001
     * A_TIMESTAMP      0b00000010
     * A_CODE           0b00000011
     * A_AGE            0b00000100
     * A_LENGTH         0b00000101
     * A_OFFSET         0b00000110
     * A_CHUNK          0b00000111
     * A_TIMEOUT        0b00001000
     * A_ALGORITHM      0b11001000
     * A_NAME           0b11010000
     * A_IDENTITY       0b10010000
     * A_PAIRING        0b10010001
     * A_SOURCE         0b10010010
     * A_SN             0b11010010
     * A_DESTINATION    0b10010011
     * A_ADDRESS        0b11010100
     * A_SALT           0b10000000
     * A_DATA           0b10111111
     * A_COMPRESSED     0b10111101
     * A_ENCRYPTED      0b10111110
     * A_ACCEPT_ZIP     0b00101001
     * A_CHANNEL        0b11100010
     * A_PATH           0b11100011
     * A_URL            0b11100100
     * A_USERNAME       0b11100101
     * A_PASSWORD       0b11100110
     * A_MESSAGE        0b11100111
     * A_TYPE           0b11101000
     */
	
	public static final int A_SEQUENCE    = 0x01;
	public static final int A_TIMESTAMP   = 0x02;
	public static final int A_CODE        = 0x03;
	public static final int A_AGE         = 0x04;
	public static final int A_LENGTH      = 0x05;
	public static final int A_OFFSET      = 0x06;
	public static final int A_CHUNK       = 0x07;
	public static final int A_TIMEOUT     = 0x08;
	public static final int A_ALGORITHM   = 0xc8;
	public static final int A_NAME        = 0xd0;
	public static final int A_IDENTITY    = 0x90;
	public static final int A_PAIRING     = 0x91;
	public static final int A_SOURCE      = 0x92;
	public static final int A_DESTINATION = 0x93;
	public static final int A_ADDRESS     = 0xd4;
	public static final int A_SN          = 0xd2;
	public static final int A_SALT        = 0x80;
	public static final int A_DATA        = 0xbf;
	public static final int A_COMPRESSED  = 0xbd;
	public static final int A_ENCRYPTED   = 0xbe;
	
	public static final int	A_ACCEPT_ZIP  = 0x29;
	
	public static final int A_CHANNEL     = 0xe2;
	public static final int A_PATH        = 0xe3;
	public static final int A_URL         = 0xe4;
	public static final int A_USERNAME    = 0xe5;
	public static final int A_PASSWORD    = 0xe6;
	public static final int A_MESSAGE     = 0xe7;
	public static final int A_TYPE        = 0xe8;
	
	public static final int A_VERSION     = 0xe1;
	
	/**
	 * Value types are matched against id & 0xc0. For example, A_NAME 0xd0 & 0xc0 = 0xc0 is a
	 * string, and A_SEQUENCE 0x01 & 0xc0 = 0 is unsigned.
	 */
	public static final int AT_UNSIGNED   = 0x00;
	public static final int AT_SIGNED     = 0x40;
	public static final int AT_STRING     = 0xc0;
	public static final int AT_DATA       = 0x80;

	public static final int A_STRING      = 0xff;
	public static final int A_UNSIGNED    = 0x3f;
	/**
	 * The low six bits of the packet type byte hold the function and the top two hold the T_ kind.
	 * A reply to F_KEY is therefore T_REPLY | F_KEY = 0x80 | 16 = 0x90.
	 */
	public static final int FUNCTION_MASK = 0x3f;
	
	public static final int T_NOTIFY      = 0x00;
	public static final int T_REQUEST     = 0x40;
	public static final int T_REPLY       = 0x80;
	public static final int T_ERROR       = 0xc0;
	/*
	 * Packet type byte:
     * 00xx xxxx - x...x FUNCTION (FUNCTION_MASK)
     * xx00 0000 - 00 NOTIFY
     *             01 REQUEST
     *             10 REPLY
     *             11 ERROR
	 */
	public static final int F_HELLO       = 0;
	public static final int F_TRANSIENT   = 1;
	public static final int F_ENVELOPE    = 2;
	public static final int F_SEARCH      = 3;
	public static final int F_KEY         = 16;
	public static final int F_REGISTER    = 17;
	public static final int F_CHECK       = 18;
	public static final int F_CONNECT     = 19;
	public static final int F_COMMAND     = 32;
	public static final int F_STATE       = 33;
	public static final int F_RESOURCE    = 34;
	public static final int F_STREAM      = 35;
	public static final int F_PACKET      = 36;
	public static final int F_DEVICE      = 37;
	
	/**
	 * Bits of the packet's flags byte; serialize writes that byte and deserialize reads it as a
	 * whole, without testing these bits.
	 */
	public static final int PF_FRAGMENTED = 0x01;
	public static final int PF_FINAL      = 0x02;
	public static final int PF_ROUTE      = 0x04;

    public static final boolean trace = true;
    public static final Logger log = Logger.getLogger(DEAProtocol.class.getName());
	
	/**
	 * Maps attribute ids to constant names for dump, which looks them up through get, so an id
	 * missing here prints in hex.
	 */
	private static HashMap<Integer, String> attNames = new HashMap<Integer, String>();
	private static HashMap<Integer, String> funNames = new HashMap<Integer, String>();
	private static HashMap<Integer, String> typNames = new HashMap<Integer, String>();

	/**
	 * types and functions map kind and function codes to the short words dump prints; types covers
	 * all four values of the top two bits.
	 */
	private static HashMap<Integer, String> types = new HashMap<Integer, String>();
	private static HashMap<Integer, String> functions = new HashMap<Integer, String>();
	
	static {
		attNames.put(AT_DATA, "AT_DATA");
		attNames.put(A_SEQUENCE, "A_SEQUENCE");
		attNames.put(A_TIMESTAMP, "A_TIMESTAMP");
		attNames.put(A_CODE, "A_CODE");
		attNames.put(A_AGE, "A_AGE");
		attNames.put(A_LENGTH, "A_LENGTH");
		attNames.put(A_OFFSET, "A_OFFSET");
		attNames.put(A_CHUNK, "A_CHUNK");
		attNames.put(A_ALGORITHM, "A_ALGORITHM");
		attNames.put(A_NAME, "A_NAME");
		attNames.put(A_IDENTITY, "A_IDENTITY");
		attNames.put(A_PAIRING, "A_PAIRING");
		attNames.put(A_SOURCE, "A_SOURCE");
		attNames.put(A_SN, "A_SN");
		attNames.put(A_DESTINATION, "A_DESTINATION");
		attNames.put(A_ADDRESS, "A_ADDRESS");
		attNames.put(A_VERSION, "A_VERSION");
		attNames.put(A_CHANNEL, "A_CHANNEL");
		attNames.put(A_PATH, "A_PATH");
		attNames.put(A_URL, "A_URL");
		attNames.put(A_USERNAME, "A_USERNAME");
		attNames.put(A_PASSWORD, "A_PASSWORD");
		attNames.put(A_MESSAGE, "A_MESSAGE");
		attNames.put(A_TYPE, "A_TYPE");
		attNames.put(A_ACCEPT_ZIP, "A_ACCEPT_ZIP");
		attNames.put(A_COMPRESSED, "A_COMPRESSED");
		attNames.put(A_ENCRYPTED, "A_ENCRYPTED");
		attNames.put(A_DATA, "A_DATA");
		attNames.put(A_STRING, "A_STRING");
		attNames.put(A_UNSIGNED, "A_UNSIGNED");
		
		funNames.put(F_HELLO, "F_HELLO");
		funNames.put(F_TRANSIENT, "F_TRANSIENT");
		funNames.put(F_ENVELOPE, "F_ENVELOPE");
		funNames.put(F_SEARCH, "F_SEARCH");
		funNames.put(F_KEY, "F_KEY");
		funNames.put(F_REGISTER, "F_REGISTER");
		funNames.put(F_CHECK, "F_CHECK");
		funNames.put(F_CONNECT, "F_CONNECT");
		funNames.put(F_COMMAND, "F_COMMAND");
		funNames.put(F_STATE, "F_STATE");
		funNames.put(F_RESOURCE, "F_RESOURCE");
		funNames.put(F_STREAM, "F_STREAM");
		funNames.put(F_PACKET, "F_PACKET");
		funNames.put(F_DEVICE , "F_DEVICE");
		
		typNames.put(T_NOTIFY, "T_NOTIFY");
		typNames.put(T_REQUEST, "T_REQUEST");
		typNames.put(T_REPLY, "T_REPLY");
		typNames.put(T_ERROR, "T_ERROR");
		
		types.put(T_NOTIFY, "NOTIFY");
		types.put(T_REQUEST, "REQUEST");
		types.put(T_REPLY, "REPLY");
		types.put(T_ERROR, "ERROR");

		functions.put(F_HELLO, "HELLO");
		functions.put(F_TRANSIENT, "TRANSIENT");
		functions.put(F_ENVELOPE, "ENVELOPE");
		functions.put(F_SEARCH, "SEARCH");
		functions.put(F_KEY, "KEY");
		functions.put(F_REGISTER, "REGISTER");
		functions.put(F_CHECK, "CHECK");
		functions.put(F_CONNECT, "CONNECT");
		functions.put(F_COMMAND, "COMMAND");
		functions.put(F_STATE, "STATE");
		functions.put(F_RESOURCE, "RESOURCE");
		functions.put(F_STREAM, "STREAM");
		functions.put(F_PACKET, "PACKET");
		functions.put(F_DEVICE , "DEVICE");
	}
	
	public static final String V_HISTORY = "history";

	public static final String DEVICE_TOKEN = "token";
	
	/**
	 * Writes a length in one, three or five bytes. Values below 254 take a single byte, values
	 * below 65535 take marker 254 plus a 16-bit value, and others take marker 255 plus a 32-bit
	 * value. For example, 300 becomes 254 followed by the two bytes of 300. Single-byte lengths
	 * stop at 253 because 254 and 255 are markers.
	 */
	private static void writeVL(ByteArray ba, int l) {
		if (l < 254) {
			ba.writeByte(l);
		} else if (l < 65535) {
			ba.writeByte(254);
			ba.writeShort(l);
		} else {
			ba.writeByte(255);
			ba.writeInt(l);
		}
	}
	
	/**
	 * Reverses writeVL: a first byte of 254 or 255 means a 16- or 32-bit length follows, and
	 * anything else is the length itself. A 32-bit length above Integer.MAX_VALUE comes back
	 * negative, which deserialize treats as a stop.
	 */
	private static int readVL(ByteArray ba) {
		int l = ba.readUnsignedByte();
		if (l == 254) {
			l = ba.readUnsignedShort();
		} else if (l == 255) {
			l = ba.readInt();
		}
		return l;
	}
	
	/**
	 * Builds a fresh buffer, with attributes in the order p.attr's entry set yields them. Each
	 * value must match its id's type (String for AT_STRING, ByteArray for AT_DATA, Integer
	 * otherwise), or the cast throws ClassCastException.
	 */
	public static ByteArray serialize(DEAPacket p) {
    	ByteArray g = new ByteArray();
    	
		g.writeByte(p.type);
		g.writeByte(p.flags);
		
    	for (Map.Entry<Integer, Object> e : p.attr.entrySet()) {
    		int k = e.getKey();
    		Object v = e.getValue();
    		int at = k & 0xc0; 
			g.writeByte(k);
    		switch (at) {
    		case AT_STRING :
    			try {
	    			// The length counts UTF-8 bytes, not chars, so "zł" takes three bytes.
	    			byte[] data = ((String) v).getBytes("UTF-8");
					writeVL(g, data.length);
	    			g.writeBytes(data);
    			} catch (Exception ee) {
					ee.printStackTrace();
    			}
    			break;
    		case AT_DATA :
    			ByteArray ba = (ByteArray)v;
    			writeVL(g, ba.length());
    			// Only the first length() bytes of the backing array are sent, so spare capacity
    			// in ba.bytes is not written.
    			g.writeBytes(ba.bytes, 0, ba.length());
    			break;
    		default:
    			// For an unsigned example, 300 exceeds 0xff but fits 0xffff, so it goes out as
    			// length 2 and a 16-bit value.
    			int l = (Integer)v;
    			// The numeric length is written as a plain byte, not through writeVL. 1, 2 and 4
    			// are all below 254, so readVL reads them back the same way.
    			// A signed value takes the size that keeps its sign, so -200 takes two bytes.
    			if (at == AT_SIGNED ? l == (byte) l : l <= 0xff) {
    	    		g.writeByte(1);
    	    		g.writeByte(l);
    			} else if (at == AT_SIGNED ? l == (short) l : l <= 0xffff) {
    	    		g.writeByte(2);
    	    		g.writeShort(l);
    			} else {
    	    		g.writeByte(4);
    	    		g.writeInt(l);
    			}
    			break;
    		}
    	}
		// A zero byte ends the attribute list, and deserialize stops on an id of 0, so no
		// attribute id may be 0.
		g.writeByte(0);
    	return g;
    }
    
	/**
	 * Reads a packet starting at g.position and mirrors serialize. It returns the attributes read
	 * so far, without throwing, when the data ends or an entry is cut short.
	 */
	public static DEAPacket deserialize(ByteArray g) {
    	DEAPacket p = new DEAPacket(g.readUnsignedByte(), g.readUnsignedByte());
    	while (g.position < g.length()) {
    		int k = g.readUnsignedByte();
    		if (k == 0) break;
    		int l = readVL(g);
    		// Rejects a length that is negative or runs past the remaining bytes, which ends the
    		// loop and drops this and any later attributes.
    		if (l < 0 || l > g.length() - g.position) break;
    		int at = k & 0xc0; 

    		switch (at) {
    		case AT_STRING :
				try {
	    			String s = new String(g.bytes, g.position, l, "UTF-8");
	    			p.put(k, s);
	    			g.position += l;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
    			break;
    		case AT_DATA :
    			// The value is built from g.bytes at the current offset rather than read through
    			// g, so position has to be advanced by hand.
    			ByteArray ba = new ByteArray(g.bytes, g.position, l);
    			p.put(k, ba);
    			g.position += l;
    			break;
    		case AT_SIGNED:
    			switch (l) {
    			case 1 :
    				p.put(k, (int)g.readByte());
    				break;
    			case 2 :
    				p.put(k, g.readShort());
    				break;
    			case 4 :
    				p.put(k, g.readInt());
    				break;
    			// Widths other than 1, 2 or 4 are skipped by their length, so the next attribute
    			// id is still read from the right place.
    			default :
    				// unsupported length: value ignored
    				g.position += l;
    				break;
    			}
    			break;
			default : // AT_UNSIGNED
    			switch (l) {
    			case 1 :
    				p.put(k, g.readUnsignedByte());
    				break;
    			case 2 :
    				p.put(k, g.readUnsignedShort());
    				break;
    			case 4 :
    				p.put(k, g.readUnsignedInt());
    				break;
    			default :
    				// unsupported length: value ignored
    				g.position += l;
    				break;
    			}
    			break;

    		}
    	}
    	return p;
    }

	/**
	 * Falls back to the id in lowercase hex, so an unnamed attribute 0x2a prints as 2a.
	 */
	private static String get(HashMap<Integer, String> h, int i) {
		String s = h.get(i);
		return s == null ? Integer.toHexString(i) : s; 
	}
	
	/**
	 * Produces text such as Packet[KEY:REPLY  t3/r1 A_NAME=lamp]. Ticks and repeats come from the
	 * packet object; serialize does not write them.
	 */
	public static String dump(DEAPacket p) {
		StringBuffer sb = new StringBuffer("Packet[");
		// A function code with no entry in functions appends "null", since StringBuffer prints a
		// null string that way.
		sb.append(functions.get(p.type & FUNCTION_MASK));
		sb.append(":");
		sb.append(types.get(p.type & 0xc0));
		sb.append("  t");
		sb.append(p.ticks);
		sb.append("/r");
		sb.append(p.repeats);

    	for (Map.Entry<Integer, Object> e : p.attr.entrySet()) {
    		int k = e.getKey();
    		Object v = e.getValue();
    		sb.append(" ");
    		sb.append(get(attNames, e.getKey()));
    		sb.append("=");
    		int at = k & 0xc0; 
    		switch (at) {
    		case AT_STRING :
    			sb.append(String.valueOf(v));
    			break;
    		case AT_DATA :
    			// An AT_DATA value may already be a String, which is printed as is; a ByteArray is
    			// shown through toShortHex.
    			if (v instanceof String) {
    				sb.append((String)v);
    			} else {
    				ByteArray ba = (ByteArray)v;
    				sb.append(ba.toShortHex());
    			}
    			break;
    		case AT_UNSIGNED :
    		case AT_SIGNED :
    			sb.append((Integer)v);
    			break;
			default :
				sb.append("<unknown>");
    			break;
    		}
    	}

		return sb.append("]").toString();
	}

	/**
	 * Logs one line per packet, and only when FINEST is enabled, so the formatting is skipped
	 * otherwise. The arrows show direction: an inbound plain packet reads "<-S- " and an outbound
	 * non-plain one reads " --->". The host is padded to 15 columns, the port to 5, and the packet
	 * is printed through its toString.
	 */
	public static void log(String prefix, DEAPacket p,
			DEAAddress r, boolean in, boolean enc, boolean plain) {
		if (!DEAProtocol.log.isLoggable(Level.FINEST)) return;
		DEAProtocol.log.finest(String.format("%s %s %s%s%s %15s:%-5d  %s", prefix, enc ? "ENC":"   ", in ? "<-":" -", plain ? "S":"-", in ? "- ":"->", r.getHost(), r.getPort(), p));
	}
	
	
}
