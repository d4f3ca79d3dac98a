/*
 * Contract with two calls: restore from a saved Bundle and select a page by its position.
 */
package com.zennolix.memotto.core.photoview;

import android.os.Bundle;

public interface DiaryPageCallback {
    void restoreState(Bundle state);
    void selectPage(int position);
}
