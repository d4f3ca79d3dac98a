// Stand-in of Caldroid 3.0.1's CaldroidListener (com.roomorama.caldroid): only the members this app calls.
package com.roomorama.caldroid;

import android.view.View;

import java.util.Date;

/**
 * Callbacks from CaldroidFragment.
 */
public abstract class CaldroidListener {
    public abstract void onSelectDate(Date date, View view);

    public void onLongClickDate(Date date, View view) {
    }

    public void onChangeMonth(int month, int year) {
    }

    public void onCaldroidViewCreated() {
    }
}
