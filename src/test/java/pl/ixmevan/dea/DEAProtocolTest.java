/*
 * Checks the DEA wire format and crypto helpers without Android. Packets written by
 * DEAProtocol.serialize into one ByteArray are read back in order by DEAProtocol.deserialize from
 * the same buffer. The ByteArray read cursor and its zero-filled copies are also checked. Two ECC
 * key pairs must agree on an MD5-derived AES key that round-trips a block.
 */
package pl.ixmevan.dea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import pl.ixmevan.dea.crypto.AES;
import pl.ixmevan.dea.crypto.ECC;
import pl.ixmevan.dea.crypto.MD5;

public class DEAProtocolTest {

	@Test
	public void packetsSurviveSerializeAndDeserialize() {
		// 300 'z' characters plus one character outside ASCII, so the channel string is 301
		// characters long.
		String longText = new String(new char[300]).replace('\0', 'z') + "\u0105";
		DEAPacket p = new DEAPacket(0x60, 4);
		p.put(DEAProtocol.A_SEQUENCE, 7);
		p.put(DEAProtocol.A_OFFSET, 300);
		p.put(DEAProtocol.A_LENGTH, 70000);
		p.put(DEAProtocol.A_CHANNEL, longText);
		p.put(DEAProtocol.A_DATA, new ByteArray(new byte[] {1, 2, (byte) 0xff}));
		DEAPacket second = new DEAPacket(0x21, 0);
		second.put(DEAProtocol.A_MESSAGE, "b");

		// An envelope body holds several packets one after another.
		ByteArray wire = DEAProtocol.serialize(p);
		wire.writeBytes(DEAProtocol.serialize(second));
		// Reads start at position, so it goes back to 0 after the writes before anything is
		// deserialized.
		wire.position = 0;
		DEAPacket q = DEAProtocol.deserialize(wire);
		DEAPacket r = DEAProtocol.deserialize(wire);

		assertEquals(0x60, q.type);
		assertEquals(4, q.flags);
		assertEquals(7, q.get(DEAProtocol.A_SEQUENCE));
		assertEquals(300, q.get(DEAProtocol.A_OFFSET));
		assertEquals(70000, q.get(DEAProtocol.A_LENGTH));
		assertEquals(longText, q.getString(DEAProtocol.A_CHANNEL));
		assertEquals("0102ff", q.getByteArray(DEAProtocol.A_DATA).toHex());
		assertEquals(0x21, r.type);
		assertEquals("b", r.getString(DEAProtocol.A_MESSAGE));
		// Nothing left over means each deserialize call consumed exactly its own packet's bytes.
		assertEquals(0, wire.bytesAvailable());
	}

	@Test
	public void signedNumbersAndCopiedBytesReadBackAsWritten() {
		DEAPacket p = new DEAPacket(0x60, 0);
		p.put(0x41, 0x01ff); // two bytes, the low one 0x80 or more
		p.put(0x42, 0x18000); // four bytes, the low half 0x8000 or more
		ByteArray wire = DEAProtocol.serialize(p);
		wire.position = 0;
		DEAPacket q = DEAProtocol.deserialize(wire);
		// If the low byte were sign-extended, 0x01 << 8 plus (byte) 0xff (that is, -1) would give
		// 0xff, not 0x1ff; likewise 0x8000 read as a signed short would turn 0x18000 into 0x8000.
		assertEquals(0x01ff, q.get(0x41));
		assertEquals(0x18000, q.get(0x42));

		// Starting at length 0 shows that writeByte grows the buffer instead of failing.
		ByteArray empty = new ByteArray(0);
		empty.writeByte(0xab);
		ByteArray copy = new ByteArray(2);
		assertEquals("0000", copy.toHex());
		empty.position = 0;
		// Copies one byte from the source position into copy at offset 0 and leaves the second,
		// zeroed byte untouched.
		empty.readBytes(copy, 0, 1);
		assertEquals("ab00", copy.toHex());
	}

	@Test
	public void twoPartiesAgreeOnAKeyAndExchangeAnEncryptedBlock() {
		ByteArray aSecret = ECC.private_key();
		ByteArray bSecret = ECC.private_key();
		// Each side combines its own private key with the other's public key, and the shared
		// secret is hashed with MD5 to give the AES key.
		ByteArray aKey = MD5.hash(ECC.shared_key(aSecret, ECC.public_key(bSecret)));
		ByteArray bKey = MD5.hash(ECC.shared_key(bSecret, ECC.public_key(aSecret)));
		assertEquals(aKey.toHex(), bKey.toHex());

		byte[] plain = "state refresh, then notify".getBytes();
		ByteArray block = new ByteArray(plain);
		new AES(aKey).encrypt(block);
		new AES(bKey).decrypt(block);
		// The backing array may be longer than length(), so only length() bytes are compared. The
		// assert also needs length() to be back at the 26 plaintext bytes after decrypt.
		byte[] decrypted = new byte[block.length()];
		System.arraycopy(block.bytes, 0, decrypted, 0, decrypted.length);
		assertArrayEquals(plain, decrypted);
	}
}
