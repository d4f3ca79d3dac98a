/*
 * Shows every photo-diary row not flagged deleted in a grid, newest first, and opens the photo
 * viewer at the tapped index. onCreate starts loader id 1 and creates the adapter, createView
 * binds the grid to that adapter, and onLoadFinished and onLoaderReset swap the cursor in and out.
 * The adapter exists before setupGrid needs it because onCreate precedes view creation in the
 * fragment lifecycle.
 */
package com.zennolix.memotto.core.vc.list;

import com.zennolix.memotto.R;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.db.where.BooleanFilter;

import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.core.content.MemottoProvider;
import com.zennolix.memotto.core.photoview.BaseFragment;
import com.zennolix.memotto.core.photoview.DiaryPageCallback;
import com.zennolix.memotto.core.vc.viewer.ViewPhotoActivity;

public class PhotoGridFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, DiaryPageCallback {

    /**
     * Created in onCreate; its rows come only from the cursors swapped in by the loader callbacks.
     */
    private PhotoGridAdapter adapter;
    private Cursor cursor;
    private GridView gridView;
    private final static String[] COLUMNS = {
            "_id",
            "time",
    };

    /**
     * Passes only the grid index as "pos"; no query or time range is sent with it.
     */
    private void openPhoto(int index) {
        Intent intent = new Intent(getActivity(), ViewPhotoActivity.class);
        intent.putExtra("pos", index);
        startActivity(intent);
    }

    @Override
    public void restoreState(Bundle bundle) {
        Object[] objArr = {bundle.toString()};
    }

    @Override
    public void selectPage(int i) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LoaderManager manager = getLoaderManager();
        // Loader arguments are null since onCreateLoader reads none.
        manager.initLoader(1, null, this);

        this.adapter = new PhotoGridAdapter(getActivity().getApplicationContext(), cursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The only filter is deleted_flg, so the loader returns all undeleted photo rows, sorted
        // by time with the newest first.
        BooleanFilter filter = new BooleanFilter("deleted_flg", false);
        return new CursorLoader(getActivity(),
                MemottoProvider.Table.PHOTO_DIARY.contentUri,
                COLUMNS,
                filter.toSql(),
                filter.getArgs(),
                "time DESC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        this.adapter.swapCursor(null);
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_grid_gallery, viewGroup, false);
        this.gridView = (GridView) view.findViewById(IdResources.gallery_grid);
        setupGrid(this.gridView);
        return view;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        this.adapter.swapCursor(cursor);
    }

    /**
     * Tapping cell i opens the viewer at i; the grid has no header, so the adapter position is
     * used as it is.
     */
    private void setupGrid(GridView gridView) {
        gridView.setAdapter(this.adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                PhotoGridFragment.this.openPhoto(i);
            }
        });
    }

}
