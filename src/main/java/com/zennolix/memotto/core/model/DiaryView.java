package com.zennolix.memotto.core.model;

import android.net.Uri;

import com.zennolix.memotto.app.model.entry.Memo;

import java.util.ArrayList;

/**
 * Operations on a diary list screen: selection, editing, and mapping rows or URIs to entry ids.
 */
public interface DiaryView {
    void clearSelection();

    void finishEdit();

    int getEntryId(int row, int column);

    int getIdFromUri(Uri uri);

    ArrayList<Integer> getSelectedIds();

    Memo getDiary();

    void selectAll();

    void setSelectedIds(ArrayList<Integer> ids);

    void startEdit();
}
