/*
 * Encrypts and decrypts ByteArrays in place with AES/CBC/PKCS5Padding under one key, and all
 * instances share a static Cipher. Encryption prefixes 16 random bytes and uses a random IV that
 * is then discarded; decryption uses another random IV and drops the first 16 plaintext bytes, the
 * only block CBC garbles when the IV differs.
 */
package pl.ixmevan.dea.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.ixmevan.dea.ByteArray;

public class AES {
	private static Cipher aesCipher;

	static {
		try {
			aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private SecretKey secretKey;
	
	public AES(ByteArray key) {
		this.secretKey = new SecretKeySpec(key.bytes, 0, key.length(), "AES");
	}

	public void encrypt(ByteArray input) {
		// The shared Cipher holds state between init and doFinal, so calls on every instance are
		// serialized on it.
		synchronized (aesCipher) {
			try {
				ByteArray data = new ByteArray(16);
				data.rnd();
				data.position = 16;
				data.writeBytes(input);

				ByteArray rndIv = new ByteArray(16);
				rndIv.rnd();
		        IvParameterSpec iv = new IvParameterSpec(rndIv.bytes);
		        
				aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
				byte[] ret = aesCipher.doFinal(data.bytes, 0, data.length());
				input.position = 0;
				input.writeBytes(ret);
				input.setLength(ret.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void decrypt(ByteArray input) {
		synchronized (aesCipher) {
			try {
				
				ByteArray rndIv = new ByteArray(16);
				rndIv.rnd();
		        IvParameterSpec iv = new IvParameterSpec(rndIv.bytes);
		        		        
				aesCipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
				byte[] ret = aesCipher.doFinal(input.bytes, 0, input.length());
				input.position = 0;
				// E.g. 10 input bytes become 26, padded to 32 bytes of ciphertext; decryption
				// yields 26 and keeps the last 10.
				input.writeBytes(ret, 16, ret.length - 16);
				input.setLength(ret.length - 16);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
