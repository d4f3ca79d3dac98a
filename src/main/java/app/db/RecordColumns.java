/*
 * Declares the dirty flag column name on top of BaseColumns' names.
 */
package app.db;

import android.provider.BaseColumns;

public interface RecordColumns extends BaseColumns {

    static final String COLUMN_NAME_DIRTY_FLG = "dirty_flg";

}
