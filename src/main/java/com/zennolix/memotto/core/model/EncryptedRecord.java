/*
 * Holds one revision-numbered piece of encrypted text with a checksum over the revision and the
 * text. It converts to and from JSON under the keys rev, encrypted and checksum. The checksum is
 * never recomputed automatically. isChecksumValid checks the stored value against a fresh hash,
 * which catches a record whose fields changed without a matching checksum.
 */
package com.zennolix.memotto.core.model;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedRecord {
    /**
     * Stays empty until updateChecksum runs or JSON is parsed, so a new record fails
     * isChecksumValid.
     */
    String checksum = "";
    String encryptedData = "";
    int revision = 0;

    /**
     * All three keys are required: a missing key or a non-integer rev throws JSONException. The
     * checksum is copied as given, not verified.
     */
    public static EncryptedRecord fromJson(JSONObject jSONObject) throws JSONException {
        EncryptedRecord encryptedRecord = new EncryptedRecord();
        encryptedRecord.setRevision(jSONObject.getInt("rev"));
        encryptedRecord.setEncryptedData(jSONObject.getString("encrypted"));
        encryptedRecord.setChecksum(jSONObject.getString("checksum"));
        return encryptedRecord;
    }

    public static EncryptedRecord parse(String str) throws JSONException {
        return fromJson(new JSONObject(str));
    }

    /**
     * SHA-1 of the UTF-8 text "<revision>:<data>", Base64 encoded with NO_WRAP so the result has no
     * line breaks. Changing the revision or data changes the result, so updateChecksum must run
     * after either setter.
     */
    private String computeChecksum() {
        try {
            // SHA-1 and UTF-8 are required on every Java platform, so these checked exceptions are
            // rethrown unchecked rather than declared.
            return new String(Base64.encode(MessageDigest.getInstance("SHA-1").digest((getRevision() + ":" + getEncryptedData()).getBytes("UTF-8")), Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e2) {
            throw new RuntimeException(e2);
        }
    }

    public int getRevision() {
        return this.revision;
    }

    /**
     * Any change to rev, data or checksum in the JSON after the checksum was made makes this
     * return false.
     */
    public boolean isChecksumValid() {
        return computeChecksum().equals(getChecksum());
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("rev", getRevision());
        jSONObject.put("encrypted", getEncryptedData());
        jSONObject.put("checksum", getChecksum());
        return jSONObject;
    }

    public String toJsonString() throws JSONException {
        return toJson().toString();
    }

    public void updateChecksum() {
        setChecksum(computeChecksum());
    }

    @Override
    public String toString() {
        // Includes the full encrypted text, so the output grows with the data.
        return "[rev=" + getRevision() + ",encrypted=" + getEncryptedData() + ",checksum=" + getChecksum() + "]";
    }

    private void setChecksum(String str) {
        this.checksum = str;
    }

    public String getEncryptedData() {
        return this.encryptedData;
    }

    public void setRevision(int i) {
        this.revision = i;
    }

    public void setEncryptedData(String str) {
        this.encryptedData = str;
    }

    public String getChecksum() {
        return this.checksum;
    }
}
