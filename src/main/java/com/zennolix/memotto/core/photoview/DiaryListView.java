package com.zennolix.memotto.core.photoview;

import android.database.Cursor;
import android.widget.ListView;

/**
 * List operations that CalendarFragment relies on, no matter how the list is displayed.
 */
public abstract interface DiaryListView
{
  public abstract void openDiary(int paramInt);

  public abstract Cursor getCursor();

  public abstract void setItemChecked(int paramInt, boolean paramBoolean);

  public abstract void scrollPage();

  public abstract ListView getListView();
}
