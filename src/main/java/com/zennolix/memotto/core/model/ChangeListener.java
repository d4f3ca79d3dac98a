package com.zennolix.memotto.core.model;

import com.zennolix.memotto.app.model.entry.Memo;

/**
 * Receives loading-state and memo-change callbacks.
 */
public interface ChangeListener {
    void onLoadingChanged(boolean loading);

    void onRecordChanged(Memo memo);
}
