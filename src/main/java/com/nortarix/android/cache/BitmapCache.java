/*
 * Two-level bitmap cache for Volley's ImageLoader: a memory LRU sized in bytes, backed by files in
 * a disk directory. Lookups try memory first, then decode from disk and promote the result into
 * memory. Stores go to memory at once, and a single background executor writes them to disk. Keys
 * come from a file name generator applied to the URL, so memory entries and disk file names share
 * the same key.
 */
package com.nortarix.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.UILUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapCache implements ImageLoader.ImageCache {

    private static final String TAG = BitmapCache.class.getSimpleName();
	/**
	 * Capacity is measured in bytes through sizeOf, not as an entry count.
	 */
	private LruCache<String, Bitmap> mCache;
    private static final String DISK_CACHE_PATH = File.separator+ SameApplication.mAppName+"/image/";
    private static final String DATA_CACHE_PATH = File.separator+"webimage_cache/";
    /**
     * Ends with a separator, so getFilePath can append the key directly.
     */
    private String diskCachePath;
    /**
     * Set once in the constructor from whether the directory exists; when false, all disk reads
     * and writes are skipped.
     */
    private boolean diskCacheEnabled = false;
    /**
     * A single thread, so disk writes run one at a time in the order they were queued.
     */
    private ExecutorService writeThread;

    public BitmapCache() {
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // One eighth of the maximum heap; for example, a 256 MB heap gives a 32 MB cache.
        int cacheSize = maxMemory / 8;
        mCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // 在每次存入缓存的时候调用
            	// 返回当前缓存占据的内存大小
                return value.getRowBytes() * value.getHeight();
            }
        };
        Context ctx = SameApplication.sameApp.getApplicationContext();
        // Uses the app's external "data" files dir when storage is mounted and that dir is
        // available, and otherwise the internal cache dir.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && ctx.getExternalFilesDir("data") != null) {
            diskCachePath = ctx.getExternalFilesDir("data").getPath()+DISK_CACHE_PATH;
        }else {
            diskCachePath = ctx.getCacheDir().getAbsolutePath()+DATA_CACHE_PATH;
        }

        File f = new File(diskCachePath);
        // The mkdirs result is ignored; whether the directory exists afterwards decides if the
        // disk cache is enabled.
        f.mkdirs();
        diskCacheEnabled = f.exists();
        writeThread = Executors.newSingleThreadExecutor();
    }

    
    @Override
    public Bitmap getBitmap(String url) {

		Bitmap bitmap = getBitmapFromMemory(url);
		if (bitmap == null) {
			bitmap = getBitmapFromDisk(url);
			if (bitmap != null) {
				cacheBitmapToMemory(url, bitmap);
			}
		}
		// A recycled bitmap is reported as a miss, but its memory entry is not removed.
		if(bitmap!=null&&bitmap.isRecycled())
			bitmap=null;
		return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bmp) {

			// The memory store is synchronous, so a getBitmap right after this call hits even
			// before the disk write finishes.
			cacheBitmapToMemory(url, bmp);
			cacheBitmapToDisk(url, bmp);

    }

    private Bitmap getBitmapFromMemory(String url) {

        return mCache.get(getCacheKey(url));
    }

    /**
     * Returns null when the disk cache is off, the file is missing, or decoding fails; errors are
     * logged, not thrown.
     */
    public Bitmap getBitmapFromDisk(String url) {

        Bitmap mBitmap = null;

        if (diskCacheEnabled) {

            String filePath = getFilePath(url);
            File file = new File(filePath);

            if (file.exists() && file.isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inDither = false;
                options.inPurgeable = true;
                options.inTempStorage = new byte[16 * 1024];
                FileInputStream fs = null;
                try {
                    fs = new FileInputStream(filePath);
                    // Decodes from the stream's file descriptor, and the finally block always
                    // closes the stream.
                    mBitmap = NBSBitmapFactoryInstrumentation.decodeFileDescriptor(fs.getFD(), null, options);
                } catch (Exception e) {
                    Log.e(TAG, "decode error", e);
                } finally {
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (Exception e) {
                            Log.e(TAG, "close decode stream error", e);
                        }
                    }
                }
            }
        }
        return mBitmap;
    }

    private void cacheBitmapToMemory(String url, Bitmap bmp) {
        // Null arguments are ignored, so a null URL never creates an entry under the empty key.
        if (url != null && bmp != null) {
        	mCache.put(getCacheKey(url), bmp);
        }
    }

    public void cacheBitmapToDisk(final String url, final Bitmap bmp) {
        if (bmp != null) {
            writeThread.execute(new Runnable() {

                @Override
                public void run() {

                    // Recycled state is checked when the task runs, because the bitmap may be
                    // recycled after it is queued.
                    if (diskCacheEnabled) {

                        BufferedOutputStream ostream = null;
                        try {
                            if (!bmp.isRecycled()) {
                                // Recreates the directory if it was removed after construction.
                                File f = new File(diskCachePath);
                                boolean isOk = f.exists();
                                if (!isOk) {
                                    f.mkdirs();
                                }
                                ostream = new BufferedOutputStream(new FileOutputStream(new File(diskCachePath,
                                        getCacheKey(url))), 2 * 1024);
                                // The format is chosen by a case-insensitive substring anywhere in
                                // the URL, not by extension; PNG is lossless, so the quality of 90
                                // only affects JPEG.
                                if (url.toLowerCase().contains("jpg") || url.toLowerCase().contains("jpeg")) {
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
                                } else {
                                    bmp.compress(Bitmap.CompressFormat.PNG, 90, ostream);
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            LogUtils.e(TAG, "file not found exception when cache bitmap to file");
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.e(TAG, "exception when cache bitmap to file");
                        } finally {
                            if (ostream != null) {
                                try {
                                    ostream.flush();
                                    ostream.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }

            });
        }
    }

    public String getFilePath(String url) {
        return diskCachePath + getCacheKey(url);
    }

    private String getCacheKey(String url) {

        return (url == null) ? "" : UILUtils.getFileNameGenerator().generate(url);
    }

    /**
     * Deletes only the disk file; any memory entry for the URL stays.
     */
    public void clearCacheUrl(String url) {

        File disfile = new File(diskCachePath, getCacheKey(url));
        LogUtils.d(TAG, "clearCacheUrl "+url+", local file = "+disfile.getAbsolutePath()+", isexit = "+disfile.exists());
        if(disfile.exists()) {
            boolean res = disfile.delete();
            LogUtils.d(TAG, "clearCacheUrl clear "+url + " = " + res);
        }
    }

    /**
     * Builds "#W" width "#H" height then the URL; for example, 100, 200 and "a.png" give
     * "#W100#H200a.png". The capacity hint covers the markers and typical digits.
     */
    public static String getCacheKey(String url, int maxWidth, int maxHeight) {

		return new StringBuilder(url.length() + 12).append("#W").append(maxWidth).append("#H").append(maxHeight)
				.append(url).toString();
	}

	/**
	 * Clears memory only; disk files remain.
	 */
	public void clear(){
        if(mCache!=null)
            mCache.evictAll();
    }

    /**
     * Runs once per first-run flag: it removes the disk files for the default avatar at 76dp and
     * 44dp square sizes, then marks the flag done.
     */
    public static void clearDefaultAvatar(Context ctx) {
        if(PreferencesUtils.isFirst(ctx, "FIRST_CLEAR_DEFAULT_AVATAR")) {
            String url = ImageUtils.formateImageUrl("http://static.photoapp.example/avatar.png", DisplayUtils.dip2px(ctx, 76.0F), DisplayUtils.dip2px(ctx, 76.0F));
            VolleyTool.getInstance(ctx).getBitmapCache().clearCacheUrl(url);
            url = ImageUtils.formateImageUrl("http://static.photoapp.example/avatar.png", DisplayUtils.dip2px(ctx, 44.0F), DisplayUtils.dip2px(ctx, 44.0F));
            VolleyTool.getInstance(ctx).getBitmapCache().clearCacheUrl(url);
            LogUtils.d(TAG, "clearDefaultAvatar done");
            PreferencesUtils.markFirstDone(ctx, "FIRST_CLEAR_DEFAULT_AVATAR");
        }
    }
}
