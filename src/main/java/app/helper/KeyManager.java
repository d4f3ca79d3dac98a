/*
 * Holds a master key in a CipherFactory and uses it to encrypt the three random passwords kept in
 * a KeyStore. Instances come only from createDefault, which uses the built-in defaultKey, or
 * fromEncodedKey, which uses StorageUtils.md5Bytes of a passphrase. fillStore generates the
 * passwords for a new store, the password getters decrypt them from a SettingsStore, and reencrypt
 * moves a store from this manager's key to another's.
 */
package app.helper;

import android.annotation.SuppressLint;

import com.zennolix.libs0.keys.entity.KeyStore;
import com.zennolix.libs0.storage.io.StorageUtils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class KeyManager {
	
	private CipherFactory keyHolder = new CipherFactory();
	
	private KeyManager(){}
	
	static public KeyManager createDefault(){
		KeyManager keyManager = new KeyManager();
		
		keyManager.setKey(defaultKey);
		
		return keyManager;
	}
	
	static public KeyManager fromEncodedKey(String masterKey){
		KeyManager keyManager = new KeyManager();
		
		keyManager.setKey(StorageUtils.md5Bytes(masterKey));
		
		return keyManager;
	}
	
	private synchronized boolean verify(byte[] masterKey){
		return keyHolder.matches(masterKey);
	}
	
	// default master key (placeholder value)
	static final private byte[] defaultKey = new byte[]{
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0
	};
	
	private void setKey(byte[] masterKey){
		keyHolder.setKey(masterKey);
	}
	
	private byte[] getKey(){
		return keyHolder.key;
	}
	
	public boolean matchesEncoded(String masterKey){
		return verify(StorageUtils.md5Bytes(masterKey));
	}
	
	public boolean isCustomKey(){
		return !verify(defaultKey);
	}
	
	/**
	 * Compares key bytes, such as a stored masterKeyHash, by content with Arrays.equals, so equal
	 * bytes in separate arrays count as the same.
	 */
	public boolean isDifferent(byte[] encodedKeyHash){
		return !Arrays.equals(keyHolder.key, encodedKeyHash);
	}
	
	public byte[] encrypt(byte[] secret){
		return keyHolder.encrypt(secret);
	}
	
	public byte[] decrypt(byte[] secret){
		return keyHolder.decrypt(secret);
	}
	
	public byte[] getBackupPassword(SettingsStore storage){
		return decrypt(storage.getKeyStore().backupPassword);
	}
	
	public byte[] getDatabasePassword(SettingsStore storage){
		return decrypt(storage.getKeyStore().databasePassword);
	}
	
	public byte[] getRepositoryPassword(SettingsStore storage){
		return decrypt(storage.getKeyStore().repositoryPassword);
	}
	
	@SuppressLint("TrulyRandom")
	private byte[] generateKey(){
		byte[] rawKey = null;
		
		try {
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			kgen.init(256, sr);
		    SecretKey skey = kgen.generateKey();
			rawKey = skey.getEncoded();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return rawKey;
	}
	
	public void fillStore(KeyStore store){
		// Stores the key bytes themselves, which for fromEncodedKey are the md5Bytes result that
		// isDifferent later compares against.
		store.masterKeyHash = getKey();
		store.backupPassword = encrypt(generateKey());
		store.databasePassword = encrypt(generateKey());
		store.repositoryPassword = encrypt(generateKey());
	}

	public void reencrypt(KeyStore store, KeyManager keyManager) {
		store.masterKeyHash = keyManager.getKey();
		// Each password is decrypted with this manager's key and encrypted with the other's, so
		// this instance must hold the key the store was written with.
		store.backupPassword = keyManager.encrypt(decrypt(store.backupPassword));
		store.databasePassword = keyManager.encrypt(decrypt(store.databasePassword));
		store.repositoryPassword = keyManager.encrypt(decrypt(store.repositoryPassword));
	}
}
