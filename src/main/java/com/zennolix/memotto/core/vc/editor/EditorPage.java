/*
 * Lets the editor push the diary entry into a tab and mark the tab active or inactive.
 */
package com.zennolix.memotto.core.vc.editor;

import com.zennolix.memotto.storage.diary.DiaryEntry;

public interface EditorPage {
    void setDiary( DiaryEntry diary );

    void setActive( boolean active );
}
