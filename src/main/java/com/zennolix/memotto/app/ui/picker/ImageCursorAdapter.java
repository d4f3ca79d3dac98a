/*
 * Fills a grid from a photo cursor. Each row's _id is appended to the diary's photo image Uri, and
 * the resulting image is loaded into the cell's ImageView by the Universal Image Loader singleton.
 * Load options are built once from preferences in the constructor and shared by all cells.
 */
package com.zennolix.memotto.app.ui.picker;

import com.zennolix.memotto.R;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.DiaryContract;

public class ImageCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter {

    private LayoutInflater inflater;
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    public ImageCursorAdapter(Context context, Cursor c) {
        // Flag 0 registers no content observer and no auto-requery, so changes appear only when
        // the owner supplies a new cursor.
        super(context, c, 0);
        inflater = LayoutInflater.from(context);

        displayOptions = new ImageLoaderConfig().getLoadingOptions(new AppPreferences(context));
    }

    @Override
    public void bindView(View rootView, Context context, Cursor cursor) {
        ImageView image = (ImageView) rootView.findViewById(IdResources.image);
        // getColumnIndexOrThrow throws if the cursor has no _id column. For example, _id 42 gives
        // photoImageDirUri with /42 appended.
        Long cursorId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        if ((cursorId != null) && (image != null)) {
            Uri uri = ContentUris.withAppendedId(DiaryContract.PhotoColumns.photoImageDirUri, cursorId);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri.toString(), image, displayOptions);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflating against parent with attachToRoot false keeps the item layout's own layout
        // parameters and leaves attaching to the grid.
        return inflater.inflate(R.layout.item_grid_image, parent, false);
    }
}
