/*
 * Connects a navigation drawer's ListView to a list of DrawerItem entries. The constructor
 * installs a DrawerItemAdapter over mDrawerItems itself and routes row clicks to selectItem.
 * selectItem updates the checked row, notifies the single listener and closes the drawer. Callers
 * append items with add and may then call setInitSelection to check a starting item. Checkable
 * items become the remembered selection, while uncheckable ones act as actions and put the check
 * back on that selection.
 */
package com.zennolix.libs0.p.widget;

import com.zennolix.memotto.R;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zennolix.memotto.drawable.IdResources;

import java.util.ArrayList;
import java.util.List;

public class DrawerController {


    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private View mDrawer;


    private static String TAG = DrawerController.class.getSimpleName();

    public interface OnClickListener {

        public void onClick(DrawerItem item);

    }

    private OnClickListener mOnClickListener;

    private List<DrawerItem> mDrawerItems;

    public DrawerController(Context context, DrawerLayout drawerLayout, ListView listView) {


        mDrawerItems = new ArrayList<DrawerItem>();

        mDrawerLayout = drawerLayout;
        // The drawer pane is looked up inside drawerLayout, because closeDrawer needs this view
        // rather than the list.
        mDrawer = drawerLayout.findViewById(IdResources.left_drawer);

        mDrawerList = listView;
        // The adapter is built over mDrawerItems itself, so items appended through add are the
        // ones it renders by position.
        mDrawerList.setAdapter(new DrawerItemAdapter(context, R.layout.cc_drawer_list_item, mDrawerItems));

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

    }


    // Position of the last selected checkable item; restored when an uncheckable item is clicked
    private int mLastPosition = -1;

    /**
     * position indexes both mDrawerItems and the list rows, which works because the adapter reads
     * the same list.
     */
    private void selectItem(int position) {

        DrawerItem item = mDrawerItems.get(position);
        if (item.isCheckable()) {

            mLastPosition = position;

        } else {

            // Clicking an action item unchecks its own row and re-checks the last checkable row.
            // This keeps the highlight on the current screen's entry.
            mDrawerList.setItemChecked(position, false);
            mDrawerList.setItemChecked(mLastPosition, true);
            mDrawerList.setSelection(mLastPosition);

        }

        if (mOnClickListener != null) {
            mOnClickListener.onClick(item);
        }

        // The drawer closes after every click, checkable or not, and only after the listener has
        // run.
        mDrawerLayout.closeDrawer(mDrawer);

    }


    public void add(DrawerItem item) {
        mDrawerItems.add(item);
    }

    /**
     * Checks the first item whose id matches and remembers it as mLastPosition; with no match,
     * nothing changes and mLastPosition stays unset.
     */
    public void setInitSelection(int id) {
        // position counts alongside the loop to give the row index. For example, with items [A id
        // 5, B id 7], setInitSelection(7) checks row 1.
        int position = 0;
        for (DrawerItem item : mDrawerItems) {
            if (item.getId() == id) {
                mDrawerList.setItemChecked(position, true);
                mDrawerList.setSelection(position);
                mLastPosition = position;
                break;
            }
            position++;
        }
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }


}
