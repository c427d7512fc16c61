/*
 * Builds processing URLs for images on the configured cloud hosts, reads image size and EXIF
 * rotation, decodes files, resources and URIs with power-of-two sampling, and saves bitmaps.
 * loadBitmap is the blocking loader behind the async loaders and writeBitmap the writer behind the
 * saving methods; the async methods run these on AsyncTask threads and report on the main thread.
 * Cloud hosts come from ServerConfigUtils.getCurrentConfig() on each call.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.View;

import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ServerConfigDto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 图片地址的拼接、图片的解码、加载和保存。
 * 云存储上的图片可以在地址后加处理参数取缩略图，例如
 * http://static.example/a.jpg?imageView2/1/w/200/h/200 。
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /** 缩略图最长边 */
    private static final int THUMBNAIL_MAX_SIZE = 512;
    /** 整图解码时最长边的上限 */
    private static final int FULL_IMAGE_MAX_SIZE = 2048;
    /** 分享用小图（微信、QQ 缩略图）的最长边 */
    private static final int SHARE_THUMB_SIZE = 150;

    /** 文件名或本地图片 key 里的尺寸，例如 "xxx_w640_h480" */
    private static final Pattern SIZE_PATTERN = Pattern.compile("_w(\\d+)_h(\\d+)");

    public interface SaveImageCallBackListener {
        void returnBitmapCallBack(Bitmap bitmap);

        void saveImageCallBack(boolean success);
    }

    public interface AsyncLoadBitMapListener {
        /**
         * 加载失败时 bm 为默认图，isDefault 为 true
         */
        void onLoaded(Bitmap bm, boolean isDefault);
    }

    public interface DecodeBitmapListener {
        void onReturnBitmap(Bitmap bm);
    }

    public interface OnScreenShotListener {
        void onScreenShotReturn(String photoPath);
    }

    public interface CallbackListener<T> {
        void onSuccess(T result);

        void onFail(String msg);
    }

    /**
     * 图片文件的尺寸和拍摄方向
     */
    public static class BitmapInfo {
        public int width;
        public int height;
        /** 需要顺时针旋转的角度：0、90、180、270 */
        public int rotation;
    }

    // ---------------------------------------------------------------- 地址

    /**
     * 是否放在我们云存储上的图片（配置里的 base_cloud_url 或 base_cloud_list 里的域名）
     */
    public static boolean isSameResourceURL(String url) {
        if (!StringUtils.isHttpUrl(url)) {
            return false;
        }
        // Compares only the host, case-insensitively, so scheme, port and path don't matter.
        String host = Uri.parse(url.trim()).getHost();
        if (host == null) {
            return false;
        }
        ServerConfigDto config = ServerConfigUtils.getCurrentConfig();
        // The main cloud host is checked first, then each host of the configured list.
        if (host.equalsIgnoreCase(Uri.parse(config.getBase_cloud_url()).getHost())) {
            return true;
        }
        List<Uri> hosts = config.getBaseCloudLists();
        if (hosts != null) {
            for (Uri u : hosts) {
                if (host.equalsIgnoreCase(u.getHost())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 云存储上的图片取 width x height 的缩略图（居中裁剪）；其他地址原样返回
     */
    public static String formateImageUrl(String url, int width, int height) {
        if (width <= 0 || height <= 0 || !isSameResourceURL(url)) {
            return url;
        }
        // Mode 1 with both sides: 200 by 200 appends imageView2/1/w/200/h/200; Locale.US keeps the
        // digits ASCII.
        return appendProcess(url, String.format(Locale.US, "imageView2/1/w/%d/h/%d", width, height));
    }

    /**
     * 云存储上的图片按屏幕宽度取整图（不裁剪）
     */
    public static String formateImageUrlForFullImage(String url) {
        if (!isSameResourceURL(url)) {
            return url;
        }
        // Screen width in pixels from system resources; mode 2 with only a width.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        return appendProcess(url, String.format(Locale.US, "imageView2/2/w/%d", width));
    }

    /**
     * 不带域名的路径补上配置里的云存储域名，例如 "sticker/a.png"；完整地址原样返回
     */
    public static String formateImageUrlWithConfigHost(String url) {
        if (TextUtils.isEmpty(url) || StringUtils.isHttpUrl(url)) {
            return url;
        }
        String base = ServerConfigUtils.getCurrentConfig().getBase_cloud_url();
        // With a base lacking a trailing slash, "/a.png" and "a.png" both become base + "/a.png".
        return url.startsWith("/") ? base + url : base + "/" + url;
    }

    /**
     * 地址里是否已经带了裁剪参数
     */
    public static boolean isUrlContainCropInfo(String url) {
        return url != null && url.contains("/crop/");
    }

    private static String appendProcess(String url, String process) {
        // A URL with a query gets the step joined by '|', so "a.jpg?x" becomes
        // "a.jpg?x|imageView2/..."; otherwise '?' starts the query.
        return url + (url.contains("?") ? "|" : "?") + process;
    }

    // ---------------------------------------------------------------- 尺寸

    /**
     * 从文件名里读出图片尺寸（"_w宽_h高"），读不到时为空 Rect
     */
    public static Rect convertSize(String fileName) {
        return convertSizeByKey(fileName);
    }

    /**
     * 从本地图片 key（"uuid_w宽_h高"）里读出尺寸，读不到时为空 Rect
     */
    public static Rect convertSizeByKey(String key) {
        if (key != null) {
            // find takes the first match anywhere: "img_w640_h480.jpg" gives Rect(0, 0, 640, 480);
            // no match falls through to a 0x0 Rect.
            Matcher m = SIZE_PATTERN.matcher(key);
            if (m.find()) {
                return new Rect(0, 0, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            }
        }
        return new Rect();
    }

    /**
     * 等比缩放 src，使它正好放进 bound
     */
    public static Rect scaleToSize(Rect src, Rect bound) {
        // An empty source yields an empty Rect rather than dividing by zero.
        if (src.width() <= 0 || src.height() <= 0) {
            return new Rect();
        }
        // The smaller ratio lets both sides fit: 400x200 into 100x100 gives scale 0.25 and 100x50.
        float scale = Math.min((float) bound.width() / src.width(), (float) bound.height() / src.height());
        return new Rect(0, 0, Math.round(src.width() * scale), Math.round(src.height() * scale));
    }

    // ---------------------------------------------------------------- 解码

    public static BitmapInfo getBitmapInfo(String path) {
        BitmapInfo info = new BitmapInfo();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode reads the header without pixel memory; an unreadable file leaves
        // non-positive sizes, which decodeBitmapFromFile treats as unreadable.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        info.width = options.outWidth;
        info.height = options.outHeight;
        try {
            // Only the three plain rotations are mapped; any other orientation, including mirrored
            // ones, keeps rotation 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                info.rotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                info.rotation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                info.rotation = 270;
            }
        } catch (IOException e) {
            // Files without readable EXIF keep rotation 0.
            LogUtils.i(TAG, "no exif: " + path);
        }
        return info;
    }

    /**
     * 解码整图，最长边不超过 FULL_IMAGE_MAX_SIZE。info 为 null 时现读；rotate 时按拍摄方向转正。
     */
    public static Bitmap decodeBitmapFromFile(String path, BitmapInfo info, boolean rotate) {
        return decodeBitmapFromFile(path, info, rotate, FULL_IMAGE_MAX_SIZE, FULL_IMAGE_MAX_SIZE);
    }

    /**
     * 解码到不小于 maxWidth x maxHeight 的最小采样，读不出时为 null
     */
    public static Bitmap decodeBitmapFromFile(String path, BitmapInfo info, boolean rotate, int maxWidth, int maxHeight) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (info == null) {
            // Passing a BitmapInfo already read saves a second header pass.
            info = getBitmapInfo(path);
        }
        if (info.width <= 0 || info.height <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(info.width, info.height, maxWidth, maxHeight);
        Bitmap bm = BitmapFactory.decodeFile(path, options);
        // Rotation happens after decoding; rotateBitmap returns null for a failed decode and
        // recycles the decoded bitmap when it makes a rotated copy.
        return rotate ? rotateBitmap(bm, info.rotation) : bm;
    }

    public static Bitmap decodeThumbnailBitmapFromFile(String path, boolean rotate) {
        return decodeBitmapFromFile(path, null, rotate, THUMBNAIL_MAX_SIZE, THUMBNAIL_MAX_SIZE);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // Second pass: samples from the measured size, then resets the bounds flag so pixels are
        // actually decoded.
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * 预览用：最长边约为屏幕宽度
     */
    public static Bitmap loadThumbnailFromUri(Uri uri) {
        int size = Resources.getSystem().getDisplayMetrics().widthPixels;
        // With a null context, a content Uri falls back to the application context inside
        // loadBitmap.
        return loadBitmap(null, uri.toString(), size);
    }

    public static Bitmap loadFromUri(Uri uri) {
        return loadBitmap(null, uri.toString(), FULL_IMAGE_MAX_SIZE);
    }

    /**
     * 后台解码，结果在主线程交给 listener（失败时为 null）
     */
    public static void decodeBitmapFromUri(final Context context, final Uri uri, final DecodeBitmapListener listener, final boolean thumbnail) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadBitmap(context, uri.toString(), thumbnail ? THUMBNAIL_MAX_SIZE : FULL_IMAGE_MAX_SIZE);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (listener != null) {
                    listener.onReturnBitmap(bitmap);
                }
            }
        }.execute();
    }

    /**
     * 后台加载网络或本地图片；thumbnail 时缩到分享缩略图大小。失败时交出 defaultResId 的图。
     */
    public static void asyncLoadFromUri(final Context context, final String url, final boolean thumbnail, final int defaultResId,
                                        final AsyncLoadBitMapListener listener) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // For thumbnails the decode is halved only while both sides stay at least 150,
                // then scaleDown brings the longest side to 150; otherwise maxSize 0 keeps full
                // size.
                Bitmap bm = loadBitmap(context, url, thumbnail ? SHARE_THUMB_SIZE : 0);
                if (bm != null && thumbnail) {
                    bm = scaleDown(bm, SHARE_THUMB_SIZE);
                }
                return bm;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (listener == null) {
                    return;
                }
                if (bitmap != null) {
                    listener.onLoaded(bitmap, false);
                } else {
                    // The fallback is decoded on the main thread; without a context the listener
                    // gets null with isDefault true.
                    Bitmap def = context == null ? null : BitmapFactory.decodeResource(context.getResources(), defaultResId);
                    listener.onLoaded(def, true);
                }
            }
        }.execute();
    }

    /**
     * 下载整图存进相册目录（NortaRix/same/），成功时交出文件路径
     */
    public static void asyncLoadAndSaveToAlbum(final Context context, final String url, final CallbackListener<String> listener) {
        new AsyncTask<Void, Void, String>() {
            // Written in the background and read in onPostExecute, which AsyncTask runs after
            // doInBackground with its writes visible.
            String error;

            @Override
            protected String doInBackground(Void... params) {
                Bitmap bm = loadBitmap(context, url, 0);
                if (bm == null) {
                    error = "图片下载失败";
                    return null;
                }
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/NortaRix/same/");
                dir.mkdirs();
                // Millisecond-timestamp name; the .jpg ending makes writeBitmap save JPEG.
                String path = new File(dir, System.currentTimeMillis() + ".jpg").getAbsolutePath();
                if (!writeBitmap(bm, path)) {
                    error = "保存图片失败";
                    return null;
                }
                return path;
            }

            @Override
            protected void onPostExecute(String path) {
                if (path != null && context != null) {
                    // The media scanner broadcast lets the gallery index the new file.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(path)));
                    context.sendBroadcast(intent);
                }
                if (listener != null) {
                    if (path != null) {
                        listener.onSuccess(path);
                    } else {
                        listener.onFail(error);
                    }
                }
            }
        }.execute();
    }

    // ---------------------------------------------------------------- 保存和截图

    /**
     * 后台把 bitmap 写到 path（.png 结尾存 PNG，否则 JPEG），完成后在主线程依次回调
     * returnBitmapCallBack(bitmap) 和 saveImageCallBack(是否成功)
     */
    public static void saveBitmapToFile(final Bitmap bitmap, final String path, final SaveImageCallBackListener listener) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return writeBitmap(bitmap, path);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (listener != null) {
                    // The bitmap callback always comes before the result callback.
                    listener.returnBitmapCallBack(bitmap);
                    listener.saveImageCallBack(success);
                }
            }
        }.execute();
    }

    /**
     * 把 view 当前的样子画成一张图，view 还没有大小时为 null
     */
    public static Bitmap getViewShotFromView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Renders the view and its children as they look now, on the calling thread.
        view.draw(new Canvas(bm));
        return bm;
    }

    /**
     * 截下 view 存到 NortaRix/screenshot/，存好后交出路径；截不到或存不下时不回调
     */
    public static void getScreentShot(View view, final OnScreenShotListener listener) {
        // Drawing runs synchronously here; only the file write goes to the background.
        Bitmap bm = getViewShotFromView(view);
        if (bm == null) {
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/NortaRix/screenshot/");
        dir.mkdirs();
        final String path = new File(dir, System.currentTimeMillis() + ".jpg").getAbsolutePath();
        saveBitmapToFile(bm, path, new SaveImageCallBackListener() {
            @Override
            public void returnBitmapCallBack(Bitmap bitmap) {
            }

            @Override
            public void saveImageCallBack(boolean success) {
                if (success && listener != null) {
                    listener.onScreenShotReturn(path);
                }
            }
        });
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        // mutate keeps the tint off other drawables that share the same constant state.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }

    // ---------------------------------------------------------------- 内部

    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A non-positive request, such as loadBitmap's maxSize 0, means no sampling.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // Doubles while both halved sides stay at or above the request, giving the largest power
        // of two that keeps the image at least that size: 4000x3000 with 512 gives 4 (1000x750),
        // with 2048 gives 1.
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private static Bitmap rotateBitmap(Bitmap bm, int degrees) {
        if (bm == null || degrees == 0) {
            return bm;
        }
        Matrix m = new Matrix();
        // A positive angle turns clockwise on screen, and createBitmap with this matrix swaps
        // width and height for 90 and 270.
        m.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        // createBitmap can return the source itself, so only a distinct source is recycled;
        // callers must not use the bitmap they passed in afterwards.
        if (rotated != bm) {
            bm.recycle();
        }
        return rotated;
    }

    private static Bitmap scaleDown(Bitmap bm, int maxSize) {
        int longSide = Math.max(bm.getWidth(), bm.getHeight());
        // Bitmaps already small enough are returned as is, not copied.
        if (longSide <= maxSize) {
            return bm;
        }
        float scale = (float) maxSize / longSide;
        // Keeps the aspect ratio with a floor of 1: 600x300 with maxSize 150 gives scale 0.25 and
        // 150x75.
        return Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)),
                Math.max(1, Math.round(bm.getHeight() * scale)), true);
    }

    /**
     * 读出 http(s) 地址、file:// 或 content:// Uri、或本地路径的图片，maxSize 为 0 时不缩小。
     * 在调用线程上阻塞执行，失败时为 null。
     */
    private static Bitmap loadBitmap(Context context, String url, int maxSize) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // No scheme means a plain filesystem path, and file Uris use their path part; both go
            // through decodeBitmapFromFile and get EXIF rotation, which downloaded and
            // content-resolver bytes do not.
            if (scheme == null || "file".equals(scheme)) {
                String path = scheme == null ? url : uri.getPath();
                return decodeBitmapFromFile(path, null, true, maxSize, maxSize);
            }
            byte[] data;
            if (StringUtils.isHttpUrl(url)) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Connect timeout 15 s, read timeout 30 s.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                try {
                    // The whole response is buffered so the bytes can be decoded twice, once for
                    // bounds and once for pixels.
                    data = readAll(conn.getInputStream());
                } finally {
                    conn.disconnect();
                }
            } else {
                Context ctx = context != null ? context : SameApplication.getAppContext();
                data = readAll(ctx.getContentResolver().openInputStream(uri));
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // With maxSize 0 the sample stays 1 and the full image is decoded.
            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, maxSize, maxSize);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            // Any exception from parsing, network or content resolver is logged and turned into
            // null.
            LogUtils.e(TAG, "load image failed: " + url, e);
            return null;
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        // Takes ownership of the stream and closes it on every path, including after a read error.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }

    private static boolean writeBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            // Creates missing parent folders so callers can pass a path under a new directory.
            file.getParentFile().mkdirs();
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            // The extension check ignores case, so ".PNG" also saves as PNG, which ignores the
            // quality value.
            Bitmap.CompressFormat format = path.toLowerCase(Locale.ROOT).endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            return bitmap.compress(format, 90, os);
        } catch (IOException e) {
            LogUtils.e(TAG, "save bitmap failed: " + path, e);
            return false;
        } finally {
            Util.closeSilently(os);
        }
    }
}
