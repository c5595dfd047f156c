/*
 * Generates X25519 key pairs and computes the shared secret. private_key draws a random scalar,
 * public_key derives its point, and shared_key combines one's own private key with the peer's
 * public key.
 */
package pl.ixmevan.dea.crypto;

import java.security.SecureRandom;

import org.bouncycastle.math.ec.rfc7748.X25519;

import pl.ixmevan.dea.ByteArray;

/**
 * Key agreement on curve25519 ("curve25519" in the key exchange). Keys are 32-byte X25519 values.
 */
public class ECC {

	private static final SecureRandom rnd = new SecureRandom();

	public static ByteArray private_key() {
		ByteArray key = new ByteArray(X25519.SCALAR_SIZE);
		X25519.generatePrivateKey(rnd, key.bytes);
		return key;
	}

	public static ByteArray public_key(ByteArray private_key) {
		ByteArray key = new ByteArray(X25519.POINT_SIZE);
		X25519.generatePublicKey(private_key.bytes, 0, key.bytes, 0);
		return key;
	}

	public static ByteArray shared_key(ByteArray private_key, ByteArray peer_public) {
		ByteArray key = new ByteArray(X25519.POINT_SIZE);
		// Both sides get the same 32 bytes when each passes its own private key and the other's
		// public key.
		X25519.calculateAgreement(private_key.bytes, 0, peer_public.bytes, 0, key.bytes, 0);
		return key;
	}
}
