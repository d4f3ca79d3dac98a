package com.zennolix.memotto.core.photoview;

import android.os.Bundle;

/**
 * Implemented by the hosting activity; list fragments check for it in onAttach.
 */
public abstract interface DiaryListCallbacks
{
  public abstract void onFilterChanged(Bundle paramBundle);

  public abstract void onPositionSelected(int paramInt);
}
