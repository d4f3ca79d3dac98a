/*
 * Keeps a password in the private file local_properties.bin, encrypted with a per-install data
 * key. That key is passed in as a Base64 string, itself encrypted under the fixed keyBytes. The
 * constructor rebuilds the data-key cipher and re-derives a checksum with encode. Only when that
 * checksum matches the one supplied does it mark itself verified and read the file. newEncodedKey
 * creates such a key string and normalize gives its checksum. save uses encryptedStore, which is
 * set only when both constructor strings are non-empty.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import app.cloud.AesCipher;
import com.zennolix.libs0.storage.io.StorageUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalProperties {

    // Replace with the app's 32-byte AES key.
    private static final byte[] keyBytes = new byte[32];

    /**
     * Stays false when either constructor string is empty or the checksums differ; in that case
     * load is skipped and password stays null.
     */
    private boolean verified;
    private Context context;
    private String password;

    private AesCipher encryptedStore;

    public LocalProperties(
            Context context, String encodedStore, String normalizedChecksum) {
        this.context = context;
        if (TextUtils.isEmpty(encodedStore)
                || TextUtils.isEmpty(normalizedChecksum)) {
            verified = false;
            return;
        }
        // A wrong or altered key string yields a different checksum, which leaves verified false.
        encryptedStore = toStore(encodedStore);
        String checksum = encode(encryptedStore);
        verified = checksum.equals(normalizedChecksum);
        if (verified) {
            load();
        }
    }

    /**
     * The checksum is the fixed keyBytes encrypted with the given cipher, as Base64 without
     * padding or line breaks.
     */
    public static String encode(AesCipher ciper) {
        byte[] encoded = ciper.encrypt(keyBytes);
        return Base64.encodeToString(encoded, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Reverses newEncodedKey: it decodes the Base64 with the same flags, decrypts with the
     * fixed-key cipher and initialises a new cipher with the resulting key bytes.
     */
    private static AesCipher toStore(String encodedStore) {
        AesCipher encryptedStore = new AesCipher();
        byte[] encodedBytes = Base64.decode(encodedStore, Base64.NO_PADDING | Base64.NO_WRAP);
        encryptedStore.init(keyStore().decrypt(encodedBytes));
        return encryptedStore;
    }

    /**
     * Turns an encoded key string into the checksum the constructor compares against.
     */
    public static String normalize(String checksum) {
        AesCipher encryptedStore = toStore(checksum);
        return encode(encryptedStore);
    }

    /**
     * Produces a fresh 256-bit AES key, encrypted under the fixed-key cipher and Base64-encoded
     * with the flags toStore expects.
     */
    public static String newEncodedKey() {
        byte[] keyBytes = keyStore().encrypt(generateKey());
        return Base64.encodeToString(keyBytes, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @SuppressLint("TrulyRandom")
    private static byte[] generateKey() {
        try {
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(256, secureRandom);
            SecretKey skey = kgen.generateKey();
            return skey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            // The missing-algorithm case is rethrown unchecked, so callers have no checked
            // exception to handle.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private static AesCipher keyStore() {
        // Builds a new cipher on every call, so no cipher instance is shared between callers.
        AesCipher keyStore = new AesCipher();
        keyStore.init(keyBytes);
        return keyStore;
    }

    private void load() {
        try {
            InputStream in = StorageUtils.openCipherInput(
                    context.openFileInput("local_properties.bin"), encryptedStore.decryptor);
            // readLine strips line endings and each one is added back as a newline, which JSON
            // parsing accepts.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder content = new StringBuilder();
            for (;;) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                content.append(line).append("\n");
            }
            in.close();
            JSONObject json = new JSONObject(content.toString());
            // Without a "password" key the field stays null.
            password = json.optString("password", null);
        } catch (FileNotFoundException e) {
            // No properties saved yet.
        } catch (IOException e) {
            // I/O and JSON errors become unchecked exceptions, so a corrupt file makes the
            // constructor throw.
            throw new RuntimeException(e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void save() {
        try {
            JSONObject json = new JSONObject();
            // A null or empty password omits the key, so the next load gives null.
            if (!TextUtils.isEmpty(password)) {
                json.put("password", password);
            }
            OutputStream output = StorageUtils.openCipherOutput(
                    context.openFileOutput("local_properties.bin", 0), encryptedStore.encryptor);
            Writer writer = new BufferedWriter(new OutputStreamWriter(output));
            writer.write(json.toString());
            // Closing the writer flushes its buffered text through the cipher stream.
            writer.close();
            output.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isVerified() {
        return verified;
    }
}
