/*
 * Sets up the shared Universal Image Loader and builds the display options used when showing
 * photos. initImageLoader must run once, before images are shown through
 * ImageLoader.getInstance(), because it installs the cache sizes, file naming and queue order on
 * that singleton. The two option getters share one builder and differ only in the placeholder
 * drawn while an image loads. Whether images are also cached on disk comes from the user's
 * AppPreferences.
 */
package com.zennolix.memotto.app.ui.picker;

import android.content.Context;
import android.graphics.Bitmap;

import com.zennolix.memotto.drawable.DrawableRes;
import com.zennolix.memotto.core.model.AppPreferences;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * ImageLoader設定
 */
public class ImageLoaderConfig {
    /**
     * Upper bound for the disk cache in bytes: 50 * 1024 * 1024 = 52,428,800 (50 MiB).
     */
    private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024;

    /**
     * ImageLoaderの設定
     */
    public void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);

        config.threadPriority(3);
        // Keeps only one decoded size per image URI in the memory cache, so the same photo shown
        // at two sizes does not hold two bitmaps.
        config.denyCacheImageMultipleSizesInMemory();

        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(DISK_CACHE_SIZE);
        // LIFO makes the most recently requested image load first, so views the user has just
        // scrolled to are served before older requests.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);

        // Memory cache of 2 * 1024 * 1024 = 2,097,152 bytes; the least recently used bitmaps are
        // evicted first when it fills.
        config.memoryCache(new LruMemoryCache(2 * 1024 * 1024));

        ImageLoaderConfiguration configuration = config.build();

// Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(configuration);
    }

    public DisplayImageOptions getLoadingOptions(AppPreferences prefs) {
        return buildOptions(prefs, DrawableRes.ic_photo_loading);
    }

    public DisplayImageOptions getDefaultOptions(AppPreferences prefs) {
        return buildOptions(prefs, android.R.color.black);
    }

    private DisplayImageOptions buildOptions(AppPreferences prefs, int resOnLoading) {
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.showImageForEmptyUri(android.R.color.black);
        options.showImageOnLoading(resOnLoading);
        options.showImageOnFail(DrawableRes.ic_photo_broken);
        options.cacheInMemory(true);
        // Disk caching follows the image-cache preference, while memory caching is always on.
        options.cacheOnDisk(prefs.isUseImgCache());

        options.displayer(new FadeInBitmapDisplayer(500));
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory at
        // the cost of alpha and some color depth.
        options.bitmapConfig(Bitmap.Config.RGB_565);
        return options.build();
    }
}
