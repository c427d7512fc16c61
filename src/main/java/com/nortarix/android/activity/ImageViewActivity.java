/*
 * Shows one image full screen with gesture zoom and lets the user save it to external storage.
 * onCreate reads the intent extras and uses "url" if present, otherwise it resolves "uil_key"
 * through getImageUriOfUILKey. loadImage then fetches the bitmap asynchronously and keeps it in
 * mBitmap. The save button runs checkDownloadableAndSave, which may first ask the server whether
 * the author allows downloads before showSaveDialog; the confirm button then calls saveToAlbum.
 * Saving needs mBitmap, so it does nothing until a load has completed, and tapping the image
 * closes the screen.
 */
package com.nortarix.android.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nortarix.android.R;
import com.nortarix.android.bean.AllowDownloadAvatarDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.utils.UILUtils;
import com.nortarix.android.widget.gestureimageview.GestureImageView;

import java.io.File;

/**
 * 全屏看图：可以缩放、拖动，单击退出，点"保存"存到相册。
 * 图片来自 "url"（网络图片，"user_id" 是作者，保存前要问作者是否允许下载），
 * 或者 "uil_key"（聊天消息的图片，网址或者图片缓存里的 key）
 */
public class ImageViewActivity extends BaseActivity {

    private static final String TAG = ImageViewActivity.class.getSimpleName();

    private GestureImageView mImageGiv;
    private ProgressBar mLoadingPb;
    private View mSaveTv;
    /**
     * Set only in onLoadingComplete and null until then, so a save click before a successful load
     * returns without doing anything.
     */
    private Bitmap mBitmap;
    /**
     * Author id from the "user_id" extra; null or empty means no permission check before saving.
     */
    private String mUserId;

    @Override
    protected void initActionBar() {
        // 全屏看图，不要actionbar
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar, so hide is called only when
        // one exists.
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        mImageGiv = (GestureImageView) findViewById(R.id.image_view_giv);
        mLoadingPb = (ProgressBar) findViewById(R.id.image_view_loading_pb);
        // A single tap on the image finishes the activity.
        mImageGiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                finish();
            }
        });
        // Made visible only in onLoadingComplete, once there is a bitmap to save.
        mSaveTv = findViewById(R.id.image_view_save_tv);
        mSaveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                checkDownloadableAndSave();
            }
        });

        mUserId = getIntent().getStringExtra("user_id");
        String url = getIntent().getStringExtra("url");
        String uilKey = getIntent().getStringExtra("uil_key");
        // A non-empty "url" takes priority; for example url absent and uil_key "a/b.jpg" goes
        // through the disk cache lookup or the host prefix.
        String imageUri = StringUtils.isNotEmpty(url) ? url : getImageUriOfUILKey(uilKey);
        // If neither extra gives a usable address there is nothing to show, so the screen closes
        // before any load starts.
        if (TextUtils.isEmpty(imageUri)) {
            finish();
            return;
        }
        loadImage(imageUri);
    }

    /**
     * 聊天图片的 key 是网址就直接用；是图片缓存里的 key 就用缓存的文件；
     * 其他的是不带域名的图片路径
     */
    private String getImageUriOfUILKey(String uilKey) {
        // An empty key is returned unchanged so onCreate's empty check closes the screen; an http
        // key can be loaded as it is.
        if (TextUtils.isEmpty(uilKey) || StringUtils.isHttpUrl(uilKey)) {
            return uilKey;
        }
        // A cached file is preferred, so an image already received in chat shows without a network
        // fetch.
        File file = UILUtils.getDiskCache().get(uilKey);
        if (file != null && file.exists()) {
            return Uri.fromFile(file).toString();
        }
        // Any other key is treated as a path without a host, and ImageUtils adds the configured
        // host.
        return ImageUtils.formateImageUrlWithConfigHost(uilKey);
    }

    private void loadImage(String imageUri) {
        mLoadingPb.setVisibility(View.VISIBLE);
        // Loads into memory rather than into a view, so the bitmap can be kept for saving and set
        // on the gesture view by hand.
        ImageLoader.getInstance().loadImage(imageUri, UILUtils.getDisplayImageOptions(),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The callback can arrive after the user tapped to close, so views are not
                        // touched then.
                        if (isFinishing()) {
                            return;
                        }
                        mLoadingPb.setVisibility(View.GONE);
                        mBitmap = loadedImage;
                        mImageGiv.setImageBitmap(loadedImage);
                        mSaveTv.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        LogUtils.e(TAG, "load image failed: " + imageUri);
                        if (isFinishing()) {
                            return;
                        }
                        mLoadingPb.setVisibility(View.GONE);
                        // The save button stays hidden after a failure, so nothing can be saved.
                        ToastUtil.showToast(getActivity(), getString(R.string.label_download_fail), Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * 别人的图片要作者允许下载（is_download 不为 0）才能保存，自己的和聊天里的图片直接可以保存
     */
    private void checkDownloadableAndSave() {
        if (mBitmap == null) {
            return;
        }
        // The file is written under external storage, which must be mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ToastUtil.showToast(this, getString(R.string.toast_sd_card_not_mounted), Toast.LENGTH_SHORT);
            return;
        }
        // With no author id, or when the author is the current user, saving needs no permission
        // request.
        if (TextUtils.isEmpty(mUserId)
                || mUserId.equals(LocalUserInfoUtils.getSharedInstance().getUserIdString())) {
            showSaveDialog();
            return;
        }
        // Only a non-null result with is_download not 0 opens the dialog; any other answer ends
        // silently.
        mHttp.getDTO(String.format("/user/%s/download/allow", mUserId), AllowDownloadAvatarDto.class,
                new HttpAPI.Listener<AllowDownloadAvatarDto>() {
                    @Override
                    public void onSuccess(AllowDownloadAvatarDto result, String message) {
                        super.onSuccess(result, message);
                        if (result != null && result.getIs_download() != 0) {
                            showSaveDialog();
                        }
                    }
                });
    }

    private void showSaveDialog() {
        // The dialog has a title and no message; the confirm button is the only one that leads to
        // saveToAlbum.
        DialogUtils.showDialog(this, getString(R.string.dialog_title_confirm_save_pic_title), null,
                new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {
                    @Override
                    public String getTitle() {
                        return getString(R.string.dialog_title_confirm_ok);
                    }

                    @Override
                    public void onClick(Dialog dialog) {
                        saveToAlbum();
                    }
                }, null});
    }

    /**
     * 存到 /sdcard/NortaRix/same/{毫秒}.jpg，再通知媒体库，相册里就能看到
     */
    private void saveToAlbum() {
        // mkdirs also creates missing parent folders.
        File saveDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/NortaRix/same/");
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        // A millisecond timestamp names the file, so two saves made at different moments do not
        // overwrite each other.
        final String path = saveDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
        // Only the save result is acted on; the bitmap callback has no body.
        ImageUtils.saveBitmapToFile(mBitmap, path, new ImageUtils.SaveImageCallBackListener() {
            @Override
            public void returnBitmapCallBack(Bitmap bm) {
            }

            @Override
            public void saveImageCallBack(boolean isSuccess) {
                if (isSuccess) {
                    ToastUtil.showToast(getActivity(), getString(R.string.toast_save_image_success, path), Toast.LENGTH_LONG);
                    // The scan request names this exact file, so the media scanner indexes just
                    // the new image.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(path)));
                    sendBroadcast(intent);
                } else {
                    ToastUtil.showToast(getActivity(), getString(R.string.toast_save_image_failed), Toast.LENGTH_LONG);
                }
            }
        });
    }
}
