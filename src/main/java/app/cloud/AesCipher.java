/*
 * Builds AES/CBC/PKCS5Padding ciphers that all share one constant IV. An instance must call init
 * before encrypt or decrypt. init hashes the key and stores a matching encryptor and decryptor,
 * which those two methods then reuse. createCipher is a static helper that uses the raw key as
 * given and returns one cipher in the requested mode. Every checked crypto exception is printed
 * and rethrown as RuntimeException.
 */
package app.cloud;

import android.annotation.SuppressLint;

import com.zennolix.libs0.storage.io.StorageUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    /**
     * Both ciphers are null until init runs, so calling encrypt or decrypt earlier throws
     * NullPointerException.
     */
    public Cipher encryptor;
    public Cipher decryptor;
    /**
     * Shared by every cipher built here; decryption needs the same IV the data was encrypted with,
     * and this constant supplies it.
     */
    private static final byte[] IV = {64, 65, 66, 67, 68, 69, 70, 71, 80, 81, 82, 83, 84, 85, 86, 87};

    public byte[] decrypt(byte[] encrypted) {
        try {
            // doFinal returns the cipher to its initialized state, so each call handles one whole
            // message. A wrong key or corrupted input usually shows up as BadPaddingException,
            // which is rethrown unchecked.
            return decryptor.doFinal(encrypted);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public byte[] encrypt(byte[] cleartext) {
        try {
            // PKCS5 padding accepts input of any length, including empty. Output grows to the next
            // multiple of 16 bytes, so 20 bytes become 32.
            return encryptor.doFinal(cleartext);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @SuppressLint("TrulyRandom")
    synchronized public void init(byte[] key) {
        // The key is replaced by StorageUtils.hashIterated(key, 1000). The hash must be a valid
        // AES key length, or cipher init fails with InvalidKeyException.
        key = StorageUtils.hashIterated(key, 1000);

        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(IV);
        try {
            // Synchronized so both ciphers are replaced together. They share key and IV, so the
            // decryptor reverses the encryptor.
            encryptor = newAesCipher();
            encryptor.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

            decryptor = newAesCipher();
            decryptor.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike init, this does not hash the key, so its cipher only pairs with init's ciphers when
     * given the already hashed key. cipherMode is a Cipher constant such as Cipher.ENCRYPT_MODE.
     */
    public static Cipher createCipher(byte[] key, int cipherMode) {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(IV);
        try {
            Cipher result = newAesCipher();
            result.init(cipherMode, secretKey, ivSpec);
            return result;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new instance on each call because a Cipher keeps its mode and state.
     */
    private static Cipher newAesCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        return Cipher.getInstance("AES/CBC/PKCS5Padding");
    }
}
