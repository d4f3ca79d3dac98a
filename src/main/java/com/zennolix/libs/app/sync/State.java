/*
 * Tracks one device's sync state against a remote repository kept as numbered zip changesets, and
 * reads and writes those changesets and the repository's one-line meta record. readMetaInfo parses
 * the remote repository id, revision and password check, then lists each changeset name from
 * lastSyncRev+1 up to the remote revision. beginChangesets, currentChangeset and nextChangeset
 * walk that list while getProgress reports how far along it is. Local edits collect in
 * pendingEntries through addRecord and addFile until writeChangeset packs them into the next
 * revision and empties the map. A RepoEventListener supplies the streams, receives decoded entries
 * and performs the apply step.
 */
package com.zennolix.libs.app.sync;

import android.text.TextUtils;
import android.util.Log;

import app.cloud.AesCipher;
import com.zennolix.libs0.storage.io.StorageUtils;
import app.cloud.UuidCodec;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class State {

    /**
     * Folder prefix put before every entry name inside a changeset zip; readChangesets treats it
     * as the first path part without checking it.
     */
    private String basePath;

    /**
     * Random id made at construction unless setDeviceId replaces it; toDeviceJson writes it out
     * and readLock compares against it.
     */
    private String deviceId;
    /**
     * True only after readLock has parsed a lock token naming this device.
     */
    private boolean locked;
    /**
     * Count returned by the listener's applyTo, kept for getAppliedCount.
     */
    private int appliedCount = 0;
    /**
     * Insertion-ordered map from record type to a list of JSON records, plus the reserved key
     * "*path*" mapping to a list of file paths; writeChangeset writes them in this order.
     */
    private Map<String, Object> pendingEntries;

    private String extension;

    /**
     * Repository id and revision last synced locally; a new State gets a random repository id at
     * revision 0, which isFirstSync reports.
     */
    private String lastSyncRepoId;
    private int lastSyncRev;

    /**
     * Filled from the remote meta line by readMetaInfo; they start equal to the local pair, so
     * isSameRepo is true until a meta line says otherwise.
     */
    private String remoteRepoId;
    private int remoteRev;

    /**
     * Password check value from the remote meta line, compared by checkPassword.
     */
    private String encryptedCheck;

    /**
     * Changeset names still to apply, rebuilt by readMetaInfo; changesetIndex points at the
     * current one.
     */
    private List<String> changesets;
    private int changesetIndex;
    /**
     * Both start at 1, so getProgress reports 1000 before any meta line has been read.
     */
    private int totalChanges = 1;
    private int doneChanges = 1;

    // constructor ---------------------------------------------

    State(final String basePath) {
        super();

        this.basePath = basePath;

        this.deviceId = UuidCodec.generateId();
        this.locked = false;
        // Every changeset name built here ends with this, e.g. "rev4.zip".
        this.extension = ".zip";
        this.lastSyncRepoId = UuidCodec.generateId();
        this.lastSyncRev = 0;
        this.remoteRepoId = this.lastSyncRepoId;
        this.remoteRev = this.lastSyncRev;
        this.changesets = new ArrayList<>();
        this.changesetIndex = 0;
        this.pendingEntries = new LinkedHashMap<>();
    }

    // private methods -----------------------------------------

    private String decodeUuid(final String id) {
        // An id that UuidCodec.decode rejects with ArrayIndexOutOfBoundsException is replaced by a
        // fresh random UUID, so the resulting name is not repeatable for such ids.
        String uuid;
        try {
            uuid = UuidCodec.decode(id).toString();
        } catch (ArrayIndexOutOfBoundsException e) {
            uuid = UUID.randomUUID().toString();
        }

        return uuid;
    }

    private boolean isNumericId(final String id) {
        // A leading minus is allowed: "-15" and "42" count as numeric, "4a" does not.
        if (id.charAt(0) == '-') {
            if (TextUtils.isDigitsOnly(id.substring(1))) {
                return true;
            }
        } else {
            if (TextUtils.isDigitsOnly(id)) {
                return true;
            }
        }
        return false;
    }

    private String normalizeId(final String id) {
        String uuid;

        // Turns a record id into the file name used inside a changeset: "x:7" becomes the decoded
        // UUID of "x" plus "_7", ":7" becomes "_7", numeric ids stay as written, and anything else
        // is decoded whole. Only the first two colon-separated parts are used.
        String[] ids = id.split(":");
        if (ids.length > 1) {
            // composite id: "<uuid>:<suffix>"
            if (TextUtils.isEmpty(ids[0])) {
                uuid = "_" + ids[1];
            } else {
                uuid = decodeUuid(ids[0]) + "_" + ids[1];
            }
        } else if (isNumericId(id)) {
            // numeric ids are kept as they are
            uuid = id;
        } else {
            uuid = decodeUuid(id);
        }
        return uuid;
    }

    private String changesetName(final int revNo, final String extension) {
        // Revision 4 with ".zip" gives "rev4.zip"; readMetaInfo and nextChangesetName both build
        // names this way.
        return "rev" + revNo + extension;
    }

    @SneakyThrows
    private void writeStream(final InputStream instream, final ZipOutputStream out, final ZipParameters entry) {
        // Opens an entry from the given parameters, copies the stream in 4096-byte blocks, then
        // closes the entry and the input stream, so callers hand over ownership of instream.
        out.putNextEntry(null, entry);
        byte[] buffer = new byte[4096];

        int readLen;
        while ((readLen = instream.read(buffer)) != -1) {
            out.write(buffer, 0, readLen);
        }

        out.closeEntry();
        instream.close();
    }

    void readLock(final String token) {
        try {
            // The token is the JSON written by toDeviceJson; the lock counts as held only when its
            // "dev" field equals this device's id, and unparseable JSON clears the lock.
            JSONObject json = new JSONObject(token);
            String devId = json.optString("dev", "");
            this.locked = this.deviceId.equals(devId);
            Log.i("Repository", "readLock:" + devId);
        } catch (JSONException e) {
            this.locked = false;
        }
    }

    // getter/setter -------------------------------------------

    String getDeviceId() {
        return this.deviceId;
    }

    public int getProgress() {
        // Returns progress in thousandths: 4 changesets with 1 done gives 250; an empty list
        // counts as finished.
        if (this.totalChanges == 0) {
            return 1000;
        }
        return 1000 * this.doneChanges / this.totalChanges;
    }

    public int getAppliedCount() {
        return this.appliedCount;
    }

    void setLastSyncRepoId(String repoId) {
        this.lastSyncRepoId = repoId;
    }

    String deriveKey(final String password) {
        // Encrypts a fixed string with a key built from the MD5 of the password and returns it as
        // Base64; the same password yields the same text, which writeMetaInfo stores and
        // checkPassword compares.
        Cipher cipher = AesCipher.createCipher(StorageUtils.md5Bytes(password), Cipher.ENCRYPT_MODE);
        return StorageUtils.encryptToBase64(cipher, "com.zennolix.Memotto");
    }

    void setLastSyncRev(int revNo) {
        this.lastSyncRev = revNo;
    }

    void incrementRev() {
        this.lastSyncRev++;
    }

    boolean isLocked() {
        return this.locked;
    }

    boolean hasPendingEntries() {
        return this.pendingEntries.size() > 0;
    }

    boolean nextChangeset() {
        // Counts the changeset just applied, then stops at the last changeset without moving past
        // it, so currentChangeset() always stays within the list.
        this.doneChanges++;
        // With three changesets, the first two calls move to index 1 and 2 and return true; the
        // third only raises doneChanges to 3 and returns false.
        if (this.changesetIndex + 1 < this.changesets.size()) {
            this.changesetIndex++;
            return true;
        }
        return false;
    }

    String nextChangesetName() {
        // With lastSyncRev 5 this gives "rev6.zip", the revision whose number writeChangeset puts
        // in rev.txt.
        return changesetName(this.lastSyncRev + 1, this.extension);
    }

    boolean isSameRepo() {
        // False when the remote meta line names a different repository from the one last synced.
        return this.lastSyncRepoId.equals(this.remoteRepoId);
    }

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    void commitRemoteRepo() {
        // Adopts the remote repository id as the local one; the revision is left to setLastSyncRev
        // or incrementRev.
        this.lastSyncRepoId = this.remoteRepoId;
    }

    String getLastSyncRepoId() {
        return this.lastSyncRepoId;
    }

    int getLastSyncRev() {
        return this.lastSyncRev;
    }

    void clearChangesets() { this.changesets.clear(); }

    boolean isFirstSync() {
        // Revision 0 is only the starting value, so true means no revision has been recorded yet.
        return this.lastSyncRev == 0;
    }

    boolean beginChangesets() {
        // Returns false when readMetaInfo found nothing newer; otherwise rewinds to the first
        // changeset, which has to happen before currentChangeset is called.
        if (this.changesets.size() == 0) {
            return false;
        }
        this.changesetIndex = 0;
        return true;
    }

    /**
     * Throws on an empty list, so call beginChangesets first and check its result.
     */
    String currentChangeset() { return this.changesets.get(this.changesetIndex); }

    void readMetaInfo(final InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        // Only the first line is read, matching writeMetaInfo, which writes the whole JSON on one
        // line.
        String token = reader.readLine();

        try {
            JSONObject json = new JSONObject(token);
            // Missing fields fall back to an empty id, revision 0 and an empty check.
            this.remoteRepoId = json.optString("rep", "");
            this.remoteRev = json.optInt("rev", 0);
            this.encryptedCheck = json.optString("encrypted", "");

            this.changesets.clear();
            Log.i("Repository",
                    "readMetaInfo(remote repoId / revNo / lastSync revNo): "
                            + this.remoteRepoId + " / " + this.remoteRev + " / " + this.lastSyncRev);
            // Lists every revision after the local one: lastSyncRev 3 and remote rev 6 give
            // rev4.zip, rev5.zip and rev6.zip; a remote revision at or below the local one gives
            // an empty list and progress 1000.
            for (int i = this.lastSyncRev + 1; i <= this.remoteRev; i++) {
                String changeSet = changesetName(i, this.extension);
                this.changesets.add(changeSet);
                Log.i("Repository", "readMetaInfo.changeSet: " + changeSet);
            }
            this.totalChanges = this.changesets.size();
            // Counts start again from zero here; nextChangeset() counts each applied changeset, so
            // after all three changesets above progress reaches 1000.
            this.doneChanges = 0;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    boolean checkPassword(final String password) {
        // Re-derives the check value from the given password and compares it with the one read by
        // readMetaInfo, which must have run first.
        String encrypted = deriveKey(password);
        return this.encryptedCheck.equals(encrypted);
    }

    void writeMetaInfo(final OutputStream out, final String password) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Writes the local repository id and revision, which another device's readMetaInfo
            // reads back as the remote pair.
            json.put("rep", this.lastSyncRepoId);
            json.put("rev", this.lastSyncRev);
            json.put("encrypted", deriveKey(password));

            // The writer is flushed but not closed, so the caller keeps ownership of out and
            // closes it.
            Writer writer = new OutputStreamWriter(out);
            writer.write(json.toString());
            writer.flush();

            Log.i("Repository", "writeMetaInfo(lastSync repoId / revNo): " + this.lastSyncRepoId + " / " + this.lastSyncRev);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    String toDeviceJson() {
        // Builds the lock token that readLock parses, of the form {"dev":"<device id>"}.
        JSONObject json = new JSONObject();
        try {
            json.put("dev", this.deviceId);
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    void writeChangeset(final ZipOutputStream out, final ZipParameters entry, final RepoEventListener listener) {
        try {
            // Works on a copy so the caller's parameters keep their file name; the copy is renamed
            // and reused for each entry.
            ZipParameters e = (ZipParameters) entry.clone();
            e.setFileNameInZip(this.basePath + "/rev.txt");
            out.putNextEntry(null, e);

            // rev.txt holds the revision this changeset creates: with lastSyncRev 5 it contains
            // "6"; readChangesets skips it.
            String revNo = String.valueOf(this.lastSyncRev + 1);
            byte[] bytes = revNo.getBytes();
            out.write(bytes, 0, bytes.length);
            out.closeEntry();

            Set<String> keys = this.pendingEntries.keySet();
            for (String key : keys) {
                // The "*path*" key holds file paths whose content comes from listener.openStream
                // and is stored as basePath/path; every other key is a record type whose records
                // go to basePath/type/id.json.
                if (key.equals("*path*")) {
                    List<String> paths = (List<String>) this.pendingEntries.get(key);
                    for (String path : paths) {
                        e.setFileNameInZip(this.basePath + "/" + path);
                        InputStream in = listener.openStream(path);
                        writeStream(in, out, e);
                    }
                } else {
                    List<JSONObject> values = (List<JSONObject>) this.pendingEntries.get(key);
                    for (JSONObject value : values) {
                        String id = normalizeId(value.getString("id"));
                        e.setFileNameInZip(this.basePath + "/" + key + "/" + id + ".json");
                        InputStream in = new ByteArrayInputStream(value.toString().getBytes());
                        writeStream(in, out, e);
                    }
                }
            }

            // finish completes the zip; pending entries are cleared only after it, so an exception
            // leaves them queued for another attempt.
            out.finish();

            this.pendingEntries.clear();
        } catch (JSONException | ZipException | CloneNotSupportedException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    @SneakyThrows
    void readChangesets(final ZipFile in, final RepoEventListener listener) {
        try {
            @SuppressWarnings("unchecked")
            List<FileHeader> entries = in.getFileHeaders();
            for (int i = 0; i < entries.size(); i++) {
                FileHeader entry;
                entry = entries.get(i);
                // Directory entries and names without a "/" are skipped; the remaining names are
                // split into folder, then file or type.
                if (entry == null || entry.isDirectory()) {
                    continue;
                }
                String entryName = entry.getFileName();
                String[] path = entryName.split("/");
                if (path.length < 2) {
                    continue;
                }
                // Two parts means a plain file: its bytes are copied to the listener's output,
                // except rev.txt, which only holds the revision number.
                if (path.length == 2) {
                    String name = path[1];
                    if (name.equals("rev.txt")) {
                        //ignore
                        continue;
                    }
                    OutputStream out = listener.openOutput(name);
                    ZipInputStream fis = in.getInputStream(entry);
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = fis.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                    fis.close();
                    out.close();
                } else {
                    // Deeper names are records: the second part is the record type and the entry's
                    // first line is parsed as one JSON object, matching the single-line JSON
                    // writeChangeset stores.
                    String entryType = path[1];
                    ZipInputStream fis = in.getInputStream(entry);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    String token = reader.readLine();
                    JSONObject json = new JSONObject(token);
                    listener.onEntry(entryType, json);
                    fis.close();
                }
            }
        } catch (ZipException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    void applyChanges(final RepoEventListener listener) {
        try {
            // The listener applies the collected changes and its return value becomes
            // getAppliedCount.
            this.appliedCount = listener.applyTo(this);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // public methods ----------------------------------------------
    public void addRecord(final String type, final JSONObject json) {
        List<JSONObject> entries;
        // Records are grouped by type in the order types first appear; duplicates are not
        // filtered.
        if (this.pendingEntries.containsKey(type)) {
            entries = (List<JSONObject>) this.pendingEntries.get(type);
        } else {
            entries = new ArrayList<>();
            this.pendingEntries.put(type, entries);
        }
        entries.add(json);
    }

    public void addFile(final String path) {
        List<String> paths;
        // Paths share the reserved "*path*" key, which is how writeChangeset tells files from
        // record types.
        if (this.pendingEntries.containsKey("*path*")) {
            paths = (List<String>) this.pendingEntries.get("*path*");
        } else {
            paths = new ArrayList<>();
            this.pendingEntries.put("*path*", paths);
        }
        paths.add(path);
    }

    /**
     * Callbacks a sync run supplies: streams for file entries, per-record delivery, and the apply
     * step whose count State keeps.
     */
    interface RepoEventListener {

        OutputStream openOutput(final String path) throws FileNotFoundException;

        int applyTo(final State state) throws JSONException;

        void onEntry(final String path, final JSONObject json);

        InputStream openStream(final String path);

        void onFinished();

        void onReset();
    }
}
