package app.helper;

import java.util.Arrays;

import app.cloud.AesCipher;

/**
 * The key holder KeyManager uses, on top of AesCipher (whose static createCipher it shares).
 */
public class CipherFactory extends AesCipher {

	byte[] key;

	public void setKey(byte[] key) {
		this.key = key;
		init(key);
	}

	public boolean matches(byte[] key) {
		// Compares contents; two null keys match, so this holds before any setKey.
		return Arrays.equals(this.key, key);
	}
}
