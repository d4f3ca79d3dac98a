package com.zennolix.memotto.core.model;

import com.zennolix.memotto.app.model.entry.Memo;

/**
 * A tab of the older diary editor: told whether it is the selected page, and of memo changes.
 */
public interface ChangeListener {
    void onActiveChanged(boolean active);

    void onRecordChanged(Memo memo);
}
