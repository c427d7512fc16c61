/*
 * Lazily builds and keeps, in static fields, the image-loading pieces the app shares: a disk
 * cache, an LRU memory cache sized from the heap limit, a hash-based file name generator and
 * display options that cache in memory and on disk. Each getter creates its object on first call
 * and returns that same object afterwards. A square-cropping bitmap processor is also supplied.
 * The nested download manager prefetches images through the global ImageLoader with those display
 * options and tracks in-flight URIs in a set. When a load finishes it removes the URI and posts a
 * result event on the default EventBus.
 */
package com.nortarix.android.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nortarix.android.app.SameApplication;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashSet;

public class UILUtils {

    /**
     * Singletons created on first use by the getters below; mCacheSize uses 0 to mean not yet
     * computed.
     */
    static AliasDiskCache mDiskCache = null;
    static MemoryCache mMemoryCache = null;
    static int mCacheSize = 0;
    static DisplayImageOptions mDisplayImageOptions = null;
    static FileNameGenerator mFileNameGenerator = null;

    public static AliasDiskCache getDiskCache() {
        if (mDiskCache == null) {
            // A folder is created under the external storage root first; the disk cache itself is
            // built on the directory StorageUtils resolves for the relative path.
            String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "//NortaRix/temp/";
            new File(CACHE_DIR).mkdirs();
            File cacheDir = StorageUtils.getOwnCacheDirectory(SameApplication.getAppContext(), "NortaRix/temp/");
            mDiskCache = new AliasDiskCache(cacheDir);
        }
        return mDiskCache;
    }

    public static MemoryCache getMemoryCache() {
        if (mMemoryCache == null) {
            mMemoryCache =  new LruMemoryCache(getCacheSize());
        }
        return mMemoryCache;
    }

    /**
     * One eighth of the VM heap limit, e.g. a maxMemory of 256 MB gives 32 MB; it is computed
     * once, then reused by getMemoryCache.
     */
    public static int getCacheSize() {
        if (mCacheSize == 0) {
            int maxMemory = (int) Runtime.getRuntime().maxMemory();
            mCacheSize = maxMemory / 8;
        }
        return mCacheSize;
    }

    public static FileNameGenerator getFileNameGenerator() {
        if (mFileNameGenerator == null) {
            mFileNameGenerator = new HashCodeFileNameGenerator();
        }
        return mFileNameGenerator;
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        if (mDisplayImageOptions == null) {
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

        }
        return mDisplayImageOptions;
    }

    /**
     * Each call returns a new processor that center-crops a non-square bitmap to a square of its
     * shorter side.
     */
    public static BitmapProcessor getSquareBitmapProcessor() {
        return new BitmapProcessor() {

            @Override
            public Bitmap process(Bitmap image) {
                // Square or already recycled bitmaps are returned untouched.
                if (image.getHeight() == image.getWidth() || image.isRecycled()) {
                    return image;
                }
                Bitmap newImg;
                // Landscape keeps the full height and centers on x, e.g. 800x600 gives x = 400 -
                // 300 = 100 and a 600x600 crop; portrait does the same along y.
                if (image.getWidth() >= image.getHeight()) {
                    newImg = Bitmap.createBitmap(image, image.getWidth() / 2 - image.getHeight() / 2, 0, image.getHeight(), image.getHeight());
                } else {
                    newImg = Bitmap.createBitmap(image, 0, (image.getHeight() / 2 - image.getWidth() / 2), image.getWidth(), image.getWidth());
                }
                // The input is recycled after cropping, so callers must not use the original
                // bitmap again.
                image.recycle();
                return newImg;
            }
        };

    }

    public static class ImageDownloadManager {
        private static final String TAG = ImageDownloadManager.class.getSimpleName();

        /**
         * Process-wide instance; mDownloadingUris holds URIs whose load has started and not yet
         * called back.
         */
        private static ImageDownloadManager mManager = null;
        private HashSet<String> mDownloadingUris;

        public static class ImageDownloadEvent {
            public boolean isSuccess;
            public String imageUri;
        }

        private ImageDownloadManager() {
        }

        public static ImageDownloadManager getInstance() {
            if (mManager == null) {
                mManager = new ImageDownloadManager();
            }
            return mManager;
        }

        /**
         * A load starts only if the URI has no cached file and is not in flight, so repeated calls
         * do not start a second load while one is tracked.
         */
        public void tryDownload(String imageUri) {
            if (!isDownloaded(imageUri) && !isDownloading(imageUri)) {
                download(imageUri);
            }
        }

        public boolean isDownloaded(String imageUri) {
            // A URI counts as downloaded when the file the disk cache maps it to exists.
            File file = UILUtils.getDiskCache().get(imageUri);
            return file.exists();
        }

        public boolean isDownloading(String imageUri) {
            return getDownloadingUris().contains(imageUri);
        }

        public void download(String imageUri) {
            LogUtils.i(TAG, "predownload image: " + imageUri);
            // The URI is marked before the load starts, so isDownloading reports true until a
            // callback clears it.
            getDownloadingUris().add(imageUri);
            // No target view is given, so the loader only fetches and caches; failure and
            // cancellation are both reported as unsuccessful.
            ImageLoader.getInstance().loadImage(imageUri, null, getDisplayImageOptions(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    onImageLoaded(false, s);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    onImageLoaded(true, s);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    onImageLoaded(false, s);
                }
            }, null);
        }

        /**
         * The in-flight mark is cleared before subscribers are notified. The set is non-null here
         * because download created it before starting the load.
         */
        private void onImageLoaded(boolean isSuccess, String s) {
            mDownloadingUris.remove(s);
            ImageDownloadEvent event = new ImageDownloadManager.ImageDownloadEvent();
            event.isSuccess = isSuccess;
            event.imageUri = s;
            EventBus.getDefault().post(event);
        }

        private HashSet<String> getDownloadingUris() {
            if (mDownloadingUris == null) {
                mDownloadingUris = new HashSet<String>();
            }
            return mDownloadingUris;
        }
    }
    
}
