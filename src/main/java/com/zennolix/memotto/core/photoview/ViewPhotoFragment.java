/*
 * Shows one photo by reading the "_id" argument, turning it into a photo image content URI and
 * handing that URI to the shared ImageLoader with display options built from the app preferences.
 * onCreate must run before loadImage, because displayOptions is read there and is set nowhere
 * else.
 */
package com.zennolix.memotto.core.photoview;

import com.zennolix.memotto.R;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.app.ui.picker.ImageLoaderConfig;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.DiaryContract;

public class ViewPhotoFragment extends BaseFragment {

    private DisplayImageOptions displayOptions;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_photo, container, false);

        Bundle args = getArguments();
        // Bundle.getLong returns 0 when "_id" is absent, so the photo URI then ends in /0.
        Long id = args.getLong("_id");
        loadImage(view, id);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppPreferences prefs = new AppPreferences(getActivity());
        ImageLoaderConfig config = new ImageLoaderConfig();
        displayOptions = config.getLoadingOptions(prefs);
    }

    private void loadImage(View view, Long id) {
        final ImageView photoView = view.findViewById(IdResources.photo);

        // withAppendedId adds the id as the last path segment: id 42 turns the photo directory URI
        // into the same URI ending in /42.
        Uri photoUri = ContentUris.withAppendedId(DiaryContract.PhotoColumns.photoImageDirUri, id);
        // The loader fetches and decodes the image asynchronously and sets it into photoView, so
        // this method returns before the image appears.
        ImageLoader.getInstance().displayImage(photoUri.toString(), photoView, this.displayOptions);
    }
}
