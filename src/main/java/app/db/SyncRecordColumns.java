/*
 * Column names for synced records: record and revision ids, deletion and conflict markers, added
 * to the dirty flag column.
 */
package app.db;

public interface SyncRecordColumns extends RecordColumns {

	static final String COLUMN_NAME_RECORD_ID = "id";
	static final String COLUMN_NAME_REVISION_ID = "rev_id";
	static final String COLUMN_NAME_DELETED_FLG = "deleted_flg";
	static final String COLUMN_NAME_CONFLICT_FLG = "conflict_flg";
    static final String COLUMN_NAME_CONFLICT_ID = "conflict_id";

}
