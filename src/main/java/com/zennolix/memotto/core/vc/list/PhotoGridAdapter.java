/*
 * Fills a grid with photo thumbnails: each cell is inflated from item_grid_image. bindView appends
 * the row's "_id" to the photo image content URI and hands that URI to the shared Universal Image
 * Loader instance, using display options taken from the app preferences.
 */
package com.zennolix.memotto.core.vc.list;

import com.zennolix.memotto.R;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.app.ui.picker.ImageLoaderConfig;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.content.MemottoProvider;

public class PhotoGridAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;

    /**
     * Flags 0 register no content observer, so new data arrives only through swapCursor; the
     * display options are built once here and reused for every cell.
     */
    public PhotoGridAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        this.inflater = LayoutInflater.from(context);

        imageOptions = new ImageLoaderConfig().getLoadingOptions(new AppPreferences(context));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView imageView = (ImageView) view.findViewById(IdResources.image);
        Long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        // A row with _id 42 loads the photo image URI ending in "/42"; a cell without an image
        // view is left as it is.
        if (rowId != null && imageView != null) {
            Uri uriWithAppendedId = ContentUris.withAppendedId(MemottoProvider.Table.PHOTO_IMAGE.contentUri, rowId.longValue());
            ImageLoader.getInstance().displayImage(uriWithAppendedId.toString(), imageView, imageOptions);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return this.inflater.inflate(R.layout.item_grid_image, viewGroup, false);
    }
}
