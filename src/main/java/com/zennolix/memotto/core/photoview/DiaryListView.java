/*
 * List operations: open or check an entry by position, page-scroll, and read the cursor and list.
 */
package com.zennolix.memotto.core.photoview;

import android.database.Cursor;
import android.widget.ListView;

public interface DiaryListView
{
  void openDiary(int position);

  Cursor getCursor();

  void setItemChecked(int position, boolean smoothScroll);

  void scrollPage();

  ListView getListView();
}
