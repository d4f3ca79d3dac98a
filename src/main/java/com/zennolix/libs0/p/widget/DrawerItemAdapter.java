/*
 * Renders DrawerItem entries into rows inflated from one layout that holds both a divider image
 * and an item row. For each item, getView shows one of the two and fills in the icon and title.
 * Divider rows report themselves as disabled, so the list does not click or select them.
 */
package com.zennolix.libs0.p.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolix.memotto.drawable.IdResources;

import java.util.List;

public class DrawerItemAdapter extends ArrayAdapter<DrawerItem> {

    private LayoutInflater mLayoutInflater;
    private int mResourceId;

    public DrawerItemAdapter(Context context, int resourceId, List<DrawerItem> items) {
        super(context, resourceId, items);
        mResourceId = resourceId;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEnabled(int position) {
        DrawerItem item = getItem(position);
        // Dividers are disabled, so their rows never reach DrawerController's click handling.
        return !item.isDivider();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerItem item = getItem(position);
        View view;
        if (convertView == null) {
            // With a null root, the layout_ attributes on the inflated layout's root are not
            // applied.
            view = mLayoutInflater.inflate(mResourceId, null);
        } else {
            view = convertView;
        }

        // A recycled view may last have shown either kind of row, so both branches set the
        // visibility of both parts.
        ImageView divider = (ImageView) view.findViewById(IdResources.divider);
        View itemRow = view.findViewById(IdResources.item_row);
        if (item.isDivider()) {
            divider.setVisibility(View.VISIBLE);
            itemRow.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.GONE);
            itemRow.setVisibility(View.VISIBLE);

            ImageView icon = (ImageView) view.findViewById(IdResources.icon);
            int iconId = item.getIconResId();
            // An icon id of 0 hides the icon, so a recycled row does not keep a previous item's
            // image.
            if (iconId == 0) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setImageResource(iconId);
                // 138 out of 255 is about 54% opacity.
                CCViewUtils.setImageAlpha(icon, 138);
                icon.setVisibility(View.VISIBLE);
            }

            TextView title = (TextView) view.findViewById(IdResources.title);
            String titleText = item.getTitle();
            // The string title takes precedence; only when it is null is the resource id used.
            if (titleText != null) {
                title.setText(titleText);
            } else {
                title.setText(item.getTitleResId());
            }
        }

        return view;
    }

}
