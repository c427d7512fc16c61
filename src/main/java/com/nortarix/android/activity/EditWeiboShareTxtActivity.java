/*
 * Lets the user edit the text of a Weibo share, optionally with a local or network image, before
 * handing it to WeiboShareUtil. Static starters build the launch Intent, and the bitmap starter
 * first saves the bitmap to a file. onCreate reads the extras into a ShareWeiboBean and wires a
 * text watcher that keeps shareTxt and the character counter in sync. The action-bar button then
 * picks the image source and shares. The screen stays registered on EventBus until onDestroy so a
 * success event can close it, and a ShareResultEvent is posted on failures or when the user backs
 * out without sharing.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.cache.ShareData;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.service.socket.ShareResultEvent;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.ShareApi;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.utils.WeiboShareUtil;
import com.nortarix.android.widget.imageview.DrawTextNetworkImageView;

import de.greenrobot.event.EventBus;

import java.io.File;

public class EditWeiboShareTxtActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the four extras read in parseIntent; shareTxt is overwritten on every edit, so it
     * always mirrors the EditText after initUI.
     */
    private ShareWeiboBean mShareBean;
    private TextView mTxtCountTv;
    private DrawTextNetworkImageView mShareNiv;
    private EditText mShareEt;
    /**
     * Set as soon as the share button is tapped, even if the length check then rejects the text;
     * onBackPressed uses it to decide whether to report a cancel.
     */
    private boolean isClickShareBtn = false;

    /**
     * The limit is checked against text plus link length, so a 100-character text with a
     * 30-character link counts as 130 and passes.
     */
    public static final int MAX_WEIBO_SHARE_TXT_LENGTH = 140;
    public static final int IMAGE_PREVIEW_WIDTH = 70; //dp

    /**
     * Only non-empty values become extras; any that are skipped read back as null in parseIntent,
     * which the rest of the class treats the same as empty.
     */
    private static Intent prepareIntent(Activity activity, String txt, String link, String localPic, String netPic){
        Intent prepareIntent = new Intent(activity, EditWeiboShareTxtActivity.class);
        if(!TextUtils.isEmpty(txt)){
            prepareIntent.putExtra("share_txt", txt);
        }
        if(!TextUtils.isEmpty(link)){
            prepareIntent.putExtra("share_link", link);
        }
        if(!TextUtils.isEmpty(localPic)){
            prepareIntent.putExtra("share_pic_path", localPic);
        }
        if(!TextUtils.isEmpty(netPic)){
            prepareIntent.putExtra("share_pic_url", netPic);
        }
        return prepareIntent;
    }
    public static void startShareWeiboWithUrl(final Activity activity, final String txt, final String link, final String url){

        // With a URL, the activity starts only once convertShareLink calls back, and the Intent
        // still carries the URL it was given. With no URL, it starts at once.
        if (StringUtils.isNotEmpty(url)) {
            ShareApi.convertShareLink("weibo", url, new ShareApi.ShareLinkCallback() {
                @Override
                public void gotLink(String qiniuUrl) {
                    activity.startActivity(prepareIntent(activity, txt, link, null, url));
                }
            });
        } else {
            activity.startActivity(prepareIntent(activity, txt, link, null, url));
        }
    }
    public static void startShareWeiboWithTxt(Activity activity, String txt, String link) {
        activity.startActivity(prepareIntent(activity, txt, link, null, null));
    }

    public static void startShareWeiboWidthBitmap(final Activity activity, final String txt, final String link, Bitmap bm) {
        // A null bitmap starts nothing and posts no result event.
        if(bm != null) {
            File saveDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/NortaRix/temp/");
            if(!saveDir.exists()) {
                saveDir.mkdirs();
            }
            // The file name is the current time in milliseconds, under NortaRix/temp on external
            // storage.
            final String savePath = saveDir.getAbsolutePath() + File.separator + System.currentTimeMillis();
            ImageUtils.saveBitmapToFile(bm, savePath, new ImageUtils.SaveImageCallBackListener() {
                @Override
                public void saveImageCallBack(boolean success) {
                    // The save is asynchronous, so the edit screen opens only from the callback. A
                    // failed save is both toasted and posted as a failed ShareResultEvent for
                    // whoever started the share.
                    if(success) {
                        startShareWeiboWithPath(activity, txt, link, savePath);
                    } else {
                        String msg = "保存图片失败，请重新尝试一下";
                        ToastUtil.showToast(activity, msg, Toast.LENGTH_SHORT);
                        EventBus.getDefault().post(new ShareResultEvent(false, msg));
                    }
                }

                @Override
                public void returnBitmapCallBack(Bitmap bitmap) {

                }
            });
        }
    }

    public static void startShareWeiboWithPath(final Activity activity, String txt, String link, String path) {
        // Unlike prepareIntent, all three extras are put even when empty or null.
        Intent intent = new Intent(activity, EditWeiboShareTxtActivity.class);
        intent.putExtra("share_txt", txt);
        intent.putExtra("share_link", link);
        intent.putExtra("share_pic_path", path);
        activity.startActivity(intent);
    }

    @Override
    protected String getBaseTitle() {
        return "编辑微博";
    }

    /**
     * Called by EventBus on the main thread while the activity is registered, that is between
     * onCreate and onDestroy.
     */
    public void onEventMainThread(WeiboShareUtil.WebboShareSuccessEvent event) {
        finish();
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        TextView shareTv = (TextView)getActionBar().getCustomView().findViewById(R.id.action_bar_right_tv);
        shareTv.setText("分享");
        shareTv.setTextColor(getResources().getColor(R.color.text_blue));
        shareTv.setOnClickListener(this);
        shareTv.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_weibo_share_txt);
        parseIntent();
        // Registration comes after parseIntent but before initUI, so a success event can already
        // reach this screen.
        EventBus.getDefault().register(this);

        initUI();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()){
            case R.id.action_bar_right_tv:
                // 分享到微博
                isClickShareBtn = true;
                // The null argument makes the count use the stored shareTxt, which the text
                // watcher keeps current. The single space that getShareTxtBody puts before the
                // link is not counted.
                if(getCurrentTextCount(null) > MAX_WEIBO_SHARE_TXT_LENGTH){
                    String msg = "分享到微博的文字长度不能超过" + MAX_WEIBO_SHARE_TXT_LENGTH;
                    ToastUtil.showToast(this, msg, Toast.LENGTH_SHORT);
                    EventBus.getDefault().post(new ShareResultEvent(false, msg));
                    break;
                }
                // A network URL takes priority here, whereas the preview in initUI prefers the
                // local file when both are present.
                if(!TextUtils.isEmpty(mShareBean.networkPicUrl)){
                    ShareData.shareTo = ShareData.WEIBO;
                    ShareData.contentType = 1;
                    WeiboShareUtil.sharePicToWeibo(this, mShareBean.getShareTxtBody(), mShareBean.networkPicUrl);
                } else if(!TextUtils.isEmpty(mShareBean.localPicPath) && new File(mShareBean.localPicPath).exists()) {
                    // Decoding is asynchronous, so the ShareData flags are set inside the
                    // callback, right before sharing the decoded bitmap.
                    ImageUtils.decodeBitmapFromUri(this, Uri.fromFile(new File(mShareBean.localPicPath)), new ImageUtils.DecodeBitmapListener() {
                        @Override
                        public void onReturnBitmap(Bitmap bm) {
                            ShareData.shareTo = ShareData.WEIBO;
                            ShareData.contentType = 1;
                            WeiboShareUtil.shareToWeibo(EditWeiboShareTxtActivity.this.getActivity(), mShareBean.getShareTxtBody(), bm);
                        }
                    }, false);
                } else {
                    // Without a usable image, only the text and link are shared.
                    ShareData.shareTo = ShareData.WEIBO;
                    ShareData.contentType = 1;
                    WeiboShareUtil.shareToWeibo(this, mShareBean.getShareTxtBody(), null);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data){
        super.onActivityResult(reqCode, resultCode, data);
        // Forwards every result so that WeiboShareUtil can finish the share flow it started from
        // this activity.
        WeiboShareUtil.onActivityResult(reqCode, resultCode, data);
    }

    private void parseIntent() {
        mShareBean = new ShareWeiboBean();
        mShareBean.shareTxt = getIntent().getStringExtra("share_txt");
        mShareBean.shareLink = getIntent().getStringExtra("share_link");
        mShareBean.localPicPath = getIntent().getStringExtra("share_pic_path");
        mShareBean.networkPicUrl = getIntent().getStringExtra("share_pic_url");
    }

    private void initUI() {
        mTxtCountTv = (TextView)findViewById(R.id.share_weibo_txt_count_tv);
        mTxtCountTv.setText(String.valueOf(getCurrentTextCount(null)));

        mShareEt = (EditText)findViewById(R.id.share_weibo_et);
        // The watcher is added before setText below, so the initial text already passes through
        // afterTextChanged, which sets the counter, its colour and shareTxt.
        mShareEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                mTxtCountTv.setText(String.valueOf(getCurrentTextCount(editable)));
                mShareBean.shareTxt = editable.toString();
                // The counter turns red only above the limit: exactly 140 characters stays grey.
                if(getCurrentTextCount(editable) > MAX_WEIBO_SHARE_TXT_LENGTH){
                    mTxtCountTv.setTextColor(getResources().getColor(R.color.text_red));
                } else {
                    mTxtCountTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
                }
            }
        });
        mShareEt.setText(mShareBean.shareTxt);

        mShareNiv = (DrawTextNetworkImageView)findViewById(R.id.share_weibo_niv);
        // A local file that no longer exists falls through to the network URL, or the preview is
        // hidden if there is none.
        if(!TextUtils.isEmpty(mShareBean.localPicPath) && new File(mShareBean.localPicPath).exists()) {
            ImageUtils.decodeBitmapFromUri(this, Uri.fromFile(new File(mShareBean.localPicPath)), new ImageUtils.DecodeBitmapListener() {
                @Override
                public void onReturnBitmap(Bitmap bm) {
                    if(bm != null) {
                        mShareNiv.setLocalImageBitmap(bm);
                    }
                }
            }, true);
        } else if(!TextUtils.isEmpty(mShareBean.networkPicUrl)) {
            // The image is requested at 70 dp square converted to pixels, so it is smaller on
            // low-density screens and larger on dense ones.
            mShareNiv.setImageUrl(ImageUtils.formateImageUrl(mShareBean.networkPicUrl, DisplayUtils.dip2px(this, IMAGE_PREVIEW_WIDTH), DisplayUtils.dip2px(this, IMAGE_PREVIEW_WIDTH)), VolleyTool.getInstance(this).getmImageLoader());
        } else {
            mShareNiv.setVisibility(View.GONE);
        }
    }

    private int getCurrentTextCount(Editable editable){
        int count = 0;
        if (editable == null) {
            // An empty or null stored text counts as 0, and the link length is added to either
            // case.
            count = !TextUtils.isEmpty(mShareBean.shareTxt) ? mShareBean.shareTxt.length() : 0;
        } else {
            count = editable.toString().length();
        }
        count += !TextUtils.isEmpty(mShareBean.shareLink) ? mShareBean.shareLink.length() : 0;

        return count;
    }

    @Override
    public void onBackPressed() {
        // A cancel result is posted only if the share button was never tapped, so listeners
        // waiting on a ShareResultEvent still get an answer.
        if(!isClickShareBtn) {
            EventBus.getDefault().post(new ShareResultEvent(false, "取消分享"));
        }
        super.onBackPressed();
    }

    private static class ShareWeiboBean {
        public String shareTxt;
        public String shareLink;
        public String localPicPath;
        public String networkPicUrl;

        /**
         * Yields the text alone, the text plus a space and the link, or just a leading space and
         * the link when the text is empty.
         */
        public String getShareTxtBody() {
            return (!TextUtils.isEmpty(shareTxt) ? shareTxt : "")
                        + (!TextUtils.isEmpty(shareLink) ? " " + shareLink : "");
        }
    }
}
