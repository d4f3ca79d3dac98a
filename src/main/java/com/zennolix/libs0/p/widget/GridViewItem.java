/*
 * An ImageView that measures itself square, for use as a grid cell.
 */
package com.zennolix.libs0.p.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GridViewItem extends ImageView {

    public GridViewItem(Context context) {
        super(context);
    }

    public GridViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Square item: height follows the width spec
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, an exact width spec of 120px produces a 120 by 120 view, whatever height
        // the parent offered.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
