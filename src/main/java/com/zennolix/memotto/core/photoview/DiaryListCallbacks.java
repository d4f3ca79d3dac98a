/*
 * Host-activity hooks for a chosen list position and a changed list filter.
 */
package com.zennolix.memotto.core.photoview;

import android.os.Bundle;

public interface DiaryListCallbacks
{
  void onFilterChanged(Bundle args);

  void onPositionSelected(int position);
}
