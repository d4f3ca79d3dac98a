/*
 * Adds a record id, revision id, deleted and conflict flags and a conflict id to the dirty flag
 * handled by DirtyRecord. Each override calls super first, so the dirty flag comes before these
 * fields in JSON and ContentValues. The JSON keys and column names are the same strings. Every
 * setter marks its field dirty without comparing values.
 */
package app.db;

import android.content.ContentValues;

import app.cloud.UuidCodec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncableRecord extends DirtyRecord implements SyncRecordColumns {

	/**
	 * Each new instance gets an id from UuidCodec.generateId; setRecordId and fromJson replace it.
	 */
	protected String recordId = UuidCodec.generateId();

    protected String revisionId = "";

    protected int deletedFlag = 0;

    protected int conflictFlag = 0;

    protected String conflictId = "";

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        // Missing keys yield "" or 0. A JSON object without "id" therefore leaves an empty id
        // rather than the generated one. After loading, all six fields are marked dirty.
        setRecordId(json.optString("id", ""));
        setRevisionId(json.optString("rev_id", ""));
        setDeletedFlag(json.optInt("deleted_flg", 0));
        setConflictFlag(json.optInt("conflict_flg", 0));
        setConflictId(json.optString("conflict_id", ""));
    }

	public String getRecordId() {
		return recordId;
	}

    public void setRecordId(String recordId) {
        markDirty("id");
        this.recordId = recordId;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public void setRevisionId(String revisionId) {
        markDirty("rev_id");
        this.revisionId = revisionId;
    }

    public int getDeletedFlag() {
        return deletedFlag;
    }

    public void setDeletedFlag(int deletedFlag) {
        markDirty("deleted_flg");
        this.deletedFlag = deletedFlag;
    }

    public int getConflictFlag() {
        return conflictFlag;
    }

    public void setConflictFlag(int conflictFlag) {
        markDirty("conflict_flg");
        this.conflictFlag = conflictFlag;
    }

    public String getConflictId() {
        return conflictId;
    }

    public void setConflictId(String conflictId) {
        markDirty("conflict_id");
        this.conflictId = conflictId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("id", getRecordId());
        json.put("rev_id", getRevisionId());
        json.put("deleted_flg", getDeletedFlag());
        json.put("conflict_flg", getConflictFlag());
        json.put("conflict_id", getConflictId());
        return json;
    }

    /**
     * The record id goes to column "id", which is separate from BaseColumns' "_id".
     */
    @Override
    public ContentValues toContentValues(ContentValues args) {
        super.toContentValues(args);
        args.put(SyncRecordColumns.COLUMN_NAME_RECORD_ID, getRecordId());
        args.put(SyncRecordColumns.COLUMN_NAME_REVISION_ID, getRevisionId());
        args.put(SyncRecordColumns.COLUMN_NAME_DELETED_FLG, getDeletedFlag());
        args.put(SyncRecordColumns.COLUMN_NAME_CONFLICT_FLG, getConflictFlag());
        args.put(SyncRecordColumns.COLUMN_NAME_CONFLICT_ID, getConflictId());
        return args;
    }
}
