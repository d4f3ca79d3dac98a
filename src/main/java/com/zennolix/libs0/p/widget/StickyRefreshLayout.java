/*
 * A pull-to-refresh container that decides whether its content can still scroll up. On API 10 and
 * below it looks inside a StickyListHeadersListView child at the list that child wraps; newer
 * versions use the base class check. SwipeRefreshLayout starts a refresh only when this returns
 * false.
 */
package com.zennolix.libs0.p.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StickyRefreshLayout extends SwipeRefreshLayout {

	private ListView mListView = null;
	/**
	 * Set once no such child is found and never reset, so children added later are not searched. A
	 * list that was found stays cached in the same way.
	 */
	private boolean mListViewNotFound;

	public StickyRefreshLayout(Context context) {

		super(context);

		mListViewNotFound = false;
	}

	public StickyRefreshLayout(Context context, AttributeSet attrs) {

		super(context, attrs);

		mListViewNotFound = false;
	}

	@Override
	public boolean canChildScrollUp() {

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {

			return canChildScrollUpCompat();

		} else {

			return super.canChildScrollUp();
		}
	}

	private boolean canChildScrollUpCompat() {

		if (mListViewNotFound)
			return false;

		if (mListView == null) {

			int childCount = getChildCount();

			boolean found = false;

			for (int i = 0; i < childCount; i++) {

				View child = getChildAt(i);

				if (child instanceof StickyListHeadersListView) {

					mListView = ((StickyListHeadersListView) child).getWrappedList();
					found = true;

					break;
				}
			}

			// 見つからない場合は毎回の探索を避けるため
			// 結果をキャッシュしておく
			if (!found) {

				mListViewNotFound = true;

				return false;
			}
		}

		// With an empty list there is no child, the top stays 0 and the result is false. A
		// first-row top of -5 means the row is partly scrolled off, so the list can still scroll
		// up.
		if (mListView.getFirstVisiblePosition() == 0) {

			final View child = mListView.getChildAt(0);

			int childTop = 0;

			if (child != null)
				childTop = child.getTop();

			return (childTop < 0);
		}

		// A first visible position above 0 means rows above the visible ones are scrolled off.
		return true;
	}
}
