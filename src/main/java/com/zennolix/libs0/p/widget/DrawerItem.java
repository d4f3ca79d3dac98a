/*
 * Immutable description of one drawer row, built only through static factories because the
 * constructor is private. Each row carries an id that setInitSelection matches, and a title given
 * as either a string or a string resource id. It also carries an icon resource id (0 means none),
 * a flag for whether a click becomes the checked selection, and a flag for whether it is a
 * divider.
 */
package com.zennolix.libs0.p.widget;

public class DrawerItem {

    private int mId;
    private String mTitle;
    private int mTitleResId;
    private int mIconResId;
    private boolean mCheckable;
    private boolean mDivider;

    private DrawerItem(int id, String title, int titleResId, int iconResId, boolean checkable, boolean divider) {
        mId = id;
        mTitle = title;
        mTitleResId = titleResId;
        mIconResId = iconResId;
        mCheckable = checkable;
        mDivider = divider;
    }


    /**
     * Overloads without an icon pass iconResId 0, which the adapter treats as no icon.
     */
    public static DrawerItem checkable(int id, int titleResId) {
        return checkable(id, titleResId, 0);
    }

    public static DrawerItem checkable(int id, String title) {
        return checkable(id, title, 0);
    }

    public static DrawerItem checkable(int id, int titleResId, int iconResId) {
        // Resource-title factories store a null title, and string-title factories store titleResId
        // 0. The adapter uses the string whenever it is non-null.
        return new DrawerItem(id, null, titleResId, iconResId, true, false);
    }

    public static DrawerItem checkable(int id, String title, int iconResId) {
        return new DrawerItem(id, title, 0, iconResId, true, false);
    }

    public static DrawerItem uncheckable(int id, int titleResId) {
        return uncheckable(id, titleResId, 0);
    }

    public static DrawerItem uncheckable(int id, String title) {
        return uncheckable(id, title, 0);
    }

    public static DrawerItem uncheckable(int id, int titleResId, int iconResId) {
        return new DrawerItem(id, null, titleResId, iconResId, false, false);
    }

    public static DrawerItem uncheckable(int id, String title, int iconResId) {
        return new DrawerItem(id, title, 0, iconResId, false, false);
    }


    /**
     * Created lazily and shared, so every divider() call returns the same object and a list may
     * hold it several times. It has id 0 and is not checkable.
     */
    private static DrawerItem sDividerItem;

    public static DrawerItem divider() {
        if (sDividerItem == null) {
            sDividerItem = new DrawerItem(0, null, 0, 0, false, true);
        }
        return sDividerItem;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public boolean isCheckable() {
        return mCheckable;
    }

    public boolean isDivider() {
        return mDivider;
    }

}
