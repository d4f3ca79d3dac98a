/*
 * Holds a syncable record with a diary id, a time and a binary payload, and converts it to and
 * from ContentValues. fromContentValues sets only the fields whose keys are present, so any
 * missing field keeps its default: an empty string, 0, or an empty array. It then calls
 * clearDirty, leaving a freshly built entry in its cleared state. toContentValues lets the base
 * class write its columns first and then adds the three of its own. copyCursorToValues copies a
 * cursor row into ContentValues for use with fromContentValues.
 */
package com.zennolix.memotto.storage.diary;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import app.db.RecordColumns;
import app.db.SyncRecordColumns;
import app.db.SyncableRecord;

public class SyncEntry extends SyncableRecord implements RecordColumns, SyncRecordColumns {

    private String diaryId = "";
    private long time = 0;
    private byte[] data = new byte[]{};

    public static void copyCursorToValues(Cursor in, ContentValues out) {
        String[] fields = in.getColumnNames();
        for (int i = 0, len = fields.length; i < len; i++) {
            // Only the "data" column is read as a blob; every other column is copied as a string.
            // The getAs calls in fromContentValues then convert those strings to numbers.
            if (fields[i].equals("data")) {
                out.put(fields[i], in.getBlob(i));
            } else {
                out.put(fields[i], in.getString(i));
            }
        }
    }

    public static SyncEntry fromContentValues(ContentValues ins) {

        SyncEntry memo = new SyncEntry();

        if (ins.containsKey("id")) {
            memo.setRecordId(ins.getAsString("id"));
        }

        if (ins.containsKey("rev_id")) {
            memo.setRevisionId(ins.getAsString("rev_id"));
        }

        if (ins.containsKey("deleted_flg")) {
            memo.setDeletedFlag(ins.getAsInteger("deleted_flg"));
        }

        if (ins.containsKey("dirty_flg")) {
            memo.setDirtyFlag(ins.getAsInteger("dirty_flg"));
        }

        if (ins.containsKey("conflict_flg")) {
            memo.setConflictFlag(ins.getAsInteger("conflict_flg"));
        }

        if (ins.containsKey("conflict_id")) {
            memo.setConflictId(ins.getAsString("conflict_id"));
        }

        if (ins.containsKey("diary_id")) {
            memo.setDiaryId(ins.getAsString("diary_id"));
        }

        if (ins.containsKey("time")) {
            memo.setTime(ins.getAsLong("time"));
        }

        if (ins.containsKey("data")) {
            memo.setData(ins.getAsByteArray("data"));
        }

        // This runs after all the setters, so the entry ends in the cleared state whatever those
        // setters changed.
        memo.clearDirty();
        return memo;

    }

    public void setDiaryId(String id) {
        this.diaryId = id;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String getDiaryId() {
        return diaryId;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        // The binary payload is shown as Base64 on one line (NO_WRAP), so the whole entry prints
        // as a single line.
        return "[id:" +  getRecordId() + " revId:" +  getRevisionId() + " deletedFlg:" +  getDeletedFlag() +
                " dirtyFlg:" + getDirtyFlag() +
                " conflictFlg:" + getConflictFlag() + " conflictId:" + getConflictId() +
                " diary_id:" + getDiaryId() + " time:" + getTime() +
                " data:" + Base64.encodeToString(getData(), Base64.NO_WRAP) + "]";
    }

    @Override
    public ContentValues toContentValues(ContentValues dest) {
        // The base class writes its columns into the same dest first, and the three fields of this
        // class are added after them.
        super.toContentValues(dest);
        dest.put("diary_id", getDiaryId());
        dest.put("time", getTime());
        dest.put("data", getData());
        return dest;
    }

}
