/*
 * Shows a single photo, chosen by the "_id" argument, in an ImageView. ImageLoader loads it
 * through the photo-image content URI, using options built from app preferences in onCreate, which
 * runs before createView.
 */
package com.zennolix.memotto.core.vc.viewer;

import com.zennolix.memotto.R;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.app.ui.picker.ImageLoaderConfig;
import com.zennolix.memotto.core.content.MemottoProvider;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.photoview.BaseFragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PhotoFragment extends BaseFragment {

    private DisplayImageOptions imageOptions;

    @Override
    protected View createView(LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_view_photo, container, false);
        Bundle args = getArguments();
        // A missing "_id" reads as 0 and is boxed into a Long for the URI.
        Long _id = args.getLong("_id");

        bindPhoto(view, _id);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageOptions = (new ImageLoaderConfig()).getLoadingOptions(new AppPreferences(getActivity()));
    }

    /**
     * The id is added to the photo-image content URI, and ImageLoader loads it into the photo view
     * asynchronously with the preference-based options.
     */
    private void bindPhoto(View view, Long _id) {
        ImageView photoImg = (ImageView) view.findViewById(IdResources.photo);

        Uri uri = ContentUris.withAppendedId(MemottoProvider.Table.PHOTO_IMAGE.contentUri, _id);
        ImageLoader imgLoader = ImageLoader.getInstance();
        imgLoader.displayImage(uri.toString(), photoImg, imageOptions);
    }

}
