/*
 * Shows every diary photo whose deleted flag is false in a grid, newest time first, and opens
 * ViewPhotoActivity at the tapped position. onCreate starts the loader and builds the adapter,
 * createView binds that adapter to the grid, and the loader callbacks swap the query cursor into
 * the adapter when results arrive and remove it on reset.
 */
package com.zennolix.memotto.core.photoview;

import com.zennolix.memotto.R;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.core.model.DiaryContract;

import app.db.where.BooleanFilter;

public class GalleryFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, DiaryPageCallback {
    /**
     * Only _id and time are queried; a cursor adapter needs the _id column.
     */
    private static final String[] PROJECTION = {
            "_id",
            "time"
    };
    private Cursor cursor;
    private GridView gridView;
    private com.zennolix.memotto.app.ui.picker.ImageCursorAdapter photoAdapter;

    @Override
    public void restoreState(Bundle restored) {
        String message = restored.toString();
    }

    @Override
    public void selectPage(int pageno) {
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // prepare loader
        getLoaderManager().initLoader(1, null, this);
        // The adapter is built before any cursor exists and gets its rows only when onLoadFinished
        // swaps the loaded cursor in.
        photoAdapter =
                new com.zennolix.memotto.app.ui.picker.ImageCursorAdapter(getActivity().getApplicationContext(), cursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The filter yields the SQL selection and its arguments, keeping only rows whose
        // deleted_flg is false.
        BooleanFilter condi = new BooleanFilter("deleted_flg", false);
        String selection = condi.toSql();
        String[] selectionArgs = condi.getArgs();

        // ソートオーダー
        Uri uri = DiaryContract.PhotoDiaryColumns.photoDiaryUri;
        Activity activity = getActivity();
        String sortOrder = "time DESC";
        return new CursorLoader(activity, uri, PROJECTION,
                selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops reading one the loader is about to close.
        photoAdapter.swapCursor(null);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_grid_gallery, container, false);
        gridView = v.findViewById(IdResources.gallery_grid);
        setupGrid(gridView);
        return v;
    }

    // implements LoaderManager.LoaderCallbacks<Cursor>
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        photoAdapter.swapCursor(cursor);
    }

    private void setupGrid(GridView gridView) {
        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position, not the row id, is handed to the viewer as the "pos" extra.
                openViewer(position);
            }
        });
    }

    private void openViewer(int position) {
        Intent intent = new Intent(getActivity(), ViewPhotoActivity.class);
        intent.putExtra("pos", position);
        startActivity(intent);
    }
}
