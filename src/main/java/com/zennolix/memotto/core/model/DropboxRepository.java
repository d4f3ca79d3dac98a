/*
 * Keeps encrypted sync snapshots and one metadata record in Dropbox storage, and uses a lock file
 * so clients can coordinate writes. A snapshot is written as JSON through a cipher built from the
 * caller's key into a local temp file, which is then uploaded to a path derived from its revision;
 * reading reverses these steps with the same key. The metadata file holds a revision number and a
 * key-check value, and the lock file holds a string supplied by the caller. Dropbox failures
 * surface as CryptoException, while I/O and JSON failures become RuntimeException.
 */
package com.zennolix.memotto.core.model;

import android.content.Context;

import com.zennolix.libs0.storage.io.StorageUtils;
import com.zennolix.memotto.model.SyncSnapshot;
import com.dropbox.client2.exception.DropboxException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import app.helper.CipherFactory;
import app.helper.DropboxStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;

import org.json.JSONException;

public class DropboxRepository implements CryptoStore {
    /**
     * Used by every remote operation here; getLastErrorCode reports that client's most recent
     * error.
     */
    DropboxStorage client;
    String infoPath;
    String lockPath;

    public int getLastErrorCode() {
        return this.client.getLastErrorCode();
    }

    public DropboxRepository(DropboxStorage client) {
        this.client = client;
        this.lockPath = "/lock.txt";
        this.infoPath = "/metainfo.txt";
    }

    @Override
    public boolean writeSnapshot(Context context, byte[] key, SyncSnapshot m) throws CryptoException {
        String str = "** writeRepository (rev: " + m.getRevision() + ") **";
        // The snapshot is encrypted into a local temp file before upload.
        Cipher aes = CipherFactory.createCipher(key, Cipher.ENCRYPT_MODE);
        // A fixed name in the app's private files directory, so each call overwrites the previous
        // temp file; it is deleted once the upload returns.
        String localPath = "upload.dat";
        String path = dataPath(m.getRevision());
        try {
            File local = context.getFileStreamPath(localPath);
            OutputStream o = new FileOutputStream(local);
            OutputStream co = StorageUtils.openCipherOutput(o, aes);
            JsonGenerator w = new JsonFactory().createGenerator(co);
            SyncSnapshot.writeJson(w, m);
            // The generator is closed first so its buffered JSON reaches the cipher stream;
            // closing the cipher stream afterwards finishes the encrypted output before the file
            // is uploaded.
            w.close();
            co.close();
            this.client.upload(path, local);
            local.delete();
            return true;
        } catch (DropboxException e) {
            throw new CryptoException(e);
        } catch (IOException e2) {
            throw new RuntimeException(e2);
        }
    }

    @Override
    public SyncSnapshot readSnapshot(Context context, byte[] key, int revision) throws CryptoException {
        // The key must match the one used by writeSnapshot.
        Cipher aes = CipherFactory.createCipher(key, Cipher.DECRYPT_MODE);
        // Like upload.dat, a fixed private file that is overwritten by each download and deleted
        // after parsing.
        String localPath = "download.dat";
        String path = dataPath(revision);
        String str = "** readRepository (rev: " + revision + " path: " + path + ") **";
        try {
            File local = context.getFileStreamPath(localPath);
            this.client.download(path, local);
            InputStream i = new FileInputStream(local);
            InputStream ci = StorageUtils.openCipherInput(i, aes);
            JsonParser p = new JsonFactory().createParser(ci);
            // Advances the parser onto the document's first token so fromJson starts reading at
            // the snapshot's opening token.
            p.nextToken();
            SyncSnapshot m = SyncSnapshot.fromJson(p);
            p.close();
            ci.close();
            local.delete();
            return m;
        } catch (DropboxException e) {
            throw new CryptoException(e);
        } catch (IOException e2) {
            throw new RuntimeException(e2);
        }
    }

    /**
     * Each revision has its own remote file, such as /data3.bin for revision 3.
     */
    String dataPath(int revision) {
        return "/data" + revision + ".bin";
    }

    @Override
    public EncryptedRecord loadInfo(Context context, String keyCheck) throws CryptoException {
        EncryptedRecord info;
        try {
            // A missing info file is created at revision 0 holding keyCheck, so later calls read
            // it back.
            if (this.client.exists(this.infoPath)) {
                info = EncryptedRecord.parse(this.client.downloadText(context, this.infoPath));
                String str = "** read info (rev: " + info.getRevision() + ") **";
            } else {
                info = new EncryptedRecord();
                info.setRevision(0);
                info.setEncryptedData(keyCheck);
                // The checksum is refreshed only after the revision and data are set, so it is
                // computed from the final values before the record is serialized and uploaded.
                info.updateChecksum();
                this.client.uploadText(context, this.infoPath, info.toJsonString());
                String str = "** create info (rev: " + info.getRevision() + ") **";
            }
            return info;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (DropboxException e2) {
            throw new CryptoException(e2);
        }
    }

    @Override
    public boolean saveInfo(Context context, EncryptedRecord info) throws CryptoException {
        try {
            // Writes the whole record as JSON to the same path loadInfo reads, and returns the
            // client's upload result.
            return this.client.uploadText(context, this.infoPath, info.toJsonString());
        } catch (DropboxException e) {
            throw new CryptoException(e);
        } catch (JSONException e2) {
            throw new RuntimeException(e2);
        }
    }

    @Override
    public boolean isLockedByOther(Context context, String lock) throws CryptoException {
        try {
            // With no lock file present, no one holds the lock.
            if (!this.client.exists(this.lockPath)) {
                return false;
            }
            // A lock file that holds this caller's own string is treated as stale: it is deleted,
            // and the store counts as unlocked.
            if (lock.equals(this.client.downloadText(context, this.lockPath))) {
                this.client.delete(this.lockPath);
                return false;
            }
            // The lock file holds a different string, so another client owns it.
            return true;
        } catch (DropboxException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public boolean lock(Context context, String lock) throws CryptoException {
        try {
            // The upload alone does not prove ownership, so the file is read back and must still
            // equal lock; if another client's string replaced it in between, or nothing could be
            // read, false is returned.
            if (!this.client.uploadText(context, this.lockPath, lock)) {
                return false;
            }
            String hasLock = this.client.downloadText(context, this.lockPath);
            if (hasLock == null || !lock.equals(hasLock)) {
                return false;
            }
            return true;
        } catch (DropboxException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public void unlock() throws CryptoException {
        try {
            // Deletes the lock file without checking whose string it holds.
            this.client.delete(this.lockPath);
        } catch (DropboxException e) {
            throw new CryptoException(e);
        }
    }
}
