/*
 * Shows a newly created channel's name, summary, author and icon from the launching intent,
 * renders a QR code for the channel's link, and lets the user share or save a snapshot of the
 * QR-code panel. Each share button copies the panel's drawing cache and hands it to
 * DrawShareQrcodeBitmap, which composes the final image asynchronously. The composed bitmap then
 * goes to the matching share helper, and an analytics event built by getDefaultMap is sent. The
 * static ShareData target and content type are set before each share starts. The right action-bar
 * text, visible only when the is_show extra is true, opens the channel screen and closes this one.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.cache.ShareData;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.constants.ChannelCateConstants;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.DrawShareQrcodeBitmap;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.utils.WeiboShareUtil;
import com.nortarix.android.utils.WeixinShareUtil;
import com.nortarix.android.widget.imageview.CallBackNetworkImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class CreateChannelSuccessActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message code that handleMessage checks for; a message with this code carries the saved file
     * path as its obj.
     */
    public static final int MSG_SHOW_SCAN_COMPLETED = 11;

    /**
     * Icon side length in dp; it is converted to pixels and used for both the width and the height
     * in the requested icon URL.
     */
    public static final int CHANNEL_ICON_WIDTH = 44;

    private TextView mChannelNameTv;
    private TextView mChannelSummaryTv;
    private TextView mChannelAuthorTv;
    private TextView mRightTv;
    private CallBackNetworkImageView channelIconIv;
    private View mQrcodeInfoLl;
    private ImageView mQRCodeIv;
    private ImageView mSharePengyouquanIv;
    private ImageView mShareWechatIv;
    private ImageView mShareWeiboIv;
    private ImageView mSaveQRCodeIv;

    private String mChannelId;
    private String mChannelName;
    private String mChannelSummary;
    private String mChannelAuthor;
    private String mCate;
    private ChannelDetailDto mDetailDto;
    private String mIconUrl;

    /**
     * Set from the is_show extra. It decides whether the jump-to-channel action is visible and
     * which source screen name getDefaultMap reports.
     */
    private boolean mNeedViewChannel = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_channel_success);
        // getStringExtra returns null for any absent extra; an absent channel_id is formatted as
        // the text null into both the detail request path and the QR URL.
        mChannelId = getIntent().getStringExtra("channel_id");
        mCate = getIntent().getStringExtra("cate");
        mChannelName = getIntent().getStringExtra("channel_name");
        mChannelSummary = getIntent().getStringExtra("channel_summary");
        mIconUrl = getIntent().getStringExtra("icon_url");
        mChannelAuthor = getIntent().getStringExtra("channel_author");
        mNeedViewChannel = getIntent().getBooleanExtra("is_show", false);

        // The UI is built from the extras before the detail request starts; the request result
        // only fills mDetailDto.
        initUI();
        initProtocol();
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_create_channel_success);
    }

    private void initUI() {

        mRightTv = getBaseRightTextView();
        mRightTv.setText(R.string.tv_jump_2_channel);
        mRightTv.setOnClickListener(this);
        if (!mNeedViewChannel) {
            mRightTv.setVisibility(View.GONE);
        } else {
            mRightTv.setVisibility(View.VISIBLE);
        }


        //初始化控件
        mChannelNameTv = (TextView) findViewById(R.id.channel_name_tv);
        mChannelSummaryTv = (TextView) findViewById(R.id.channel_summary_tv);
        mChannelAuthorTv = (TextView) findViewById(R.id.channel_author_name_tv);
        channelIconIv = (CallBackNetworkImageView) findViewById(R.id.channel_icon_iv);
        // Only when an icon URL was passed is the left action-bar text changed to the share label.
        // The icon is then requested at 44dp square in pixels. On success the listener puts the
        // loaded bitmap straight into the view, and on failure it does nothing.
        if (mIconUrl != null) {
            getBaseLeftTextView().setText(R.string.tv_share_channel);
            String iconFormatUrl = ImageUtils.formateImageUrl(mIconUrl,
                    DisplayUtils.dip2px(this, CHANNEL_ICON_WIDTH),
                    DisplayUtils.dip2px(this, CHANNEL_ICON_WIDTH)
            );
            channelIconIv.setImageUrl(iconFormatUrl, VolleyTool.getInstance(this).getmImageLoader());
            channelIconIv.setOnResponseListener(new CallBackNetworkImageView.OnResponseListener() {
                @Override
                public void onSuccess(String url, Bitmap result) {
                    channelIconIv.setImageBitmap(result);
                }

                @Override
                public void onFailed(String url, int defaultResId) {

                }
            });
        } else {
            // Without a URL the default drawable is shown at its own size, because the view's
            // layout params are switched to WRAP_CONTENT.
            channelIconIv.setDefaultImageResId(R.drawable.create_channel_default_icon);
            ViewGroup.LayoutParams channelIconLayout = channelIconIv.getLayoutParams();
            channelIconLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            channelIconLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            channelIconIv.setLayoutParams(channelIconLayout);
        }


        mChannelNameTv.setText(mChannelName);
        mChannelSummaryTv.setText(mChannelSummary);
        mChannelAuthorTv.setText(mChannelAuthor);

        //生成二维码
        mQrcodeInfoLl = findViewById(R.id.qrcode_info_ll);
        mQRCodeIv = (ImageView) findViewById(R.id.channel_qr_code_iv);
        String qrCodeUrl = createQECodeUrl(mChannelId, mCate);
        // An encoding failure is only printed, which leaves the QR image view empty while the
        // share and save buttons are still set up.
        try {
            Bitmap qrBm = Create2DCode(qrCodeUrl);
            mQRCodeIv.setImageBitmap(qrBm);
        } catch (Exception e) {
            e.printStackTrace();
        }


        //初始化分享控件
        mSharePengyouquanIv = (ImageView) findViewById(R.id.share_to_pengyouquan_iv);
        mSharePengyouquanIv.setOnClickListener(this);
        mShareWechatIv = (ImageView) findViewById(R.id.share_to_wechat_iv);
        mShareWechatIv.setOnClickListener(this);
        mShareWeiboIv = (ImageView) findViewById(R.id.share_to_weibo_iv);
        mShareWeiboIv.setOnClickListener(this);

        mSaveQRCodeIv = (ImageView) findViewById(R.id.save_qr_code_iv);
        mSaveQRCodeIv.setOnClickListener(this);
    }

    private void initProtocol() {
        // Requests the channel detail for this id. On success the DTO is stored, and on failure
        // only the base listener's handling runs.
        mHttp.getDTO(String.format("/channel/%s/detail", mChannelId), ChannelDetailDto.class, new HttpAPI.Listener<ChannelDetailDto>() {
            @Override
            public void onSuccess(ChannelDetailDto result, String message) {
                super.onSuccess(result, message);
                mDetailDto = result;
            }

            @Override
            public void onFail(int status, String message) {
                super.onFail(status, message);
            }
        });

    }

    /**
     * Picks a toast by message code: MSG_SHOW_SCAN_COMPLETED shows the saved path, code 1 shows
     * share success, and any other code shows share failure.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MSG_SHOW_SCAN_COMPLETED == msg.what) {
                String path = (String) msg.obj;
                Toast.makeText(CreateChannelSuccessActivity.this, getString(R.string.tv_save_qr_code_picture_success, path), Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                ToastUtil.showToast(CreateChannelSuccessActivity.this, R.string.share_success, Toast.LENGTH_SHORT);
            } else {
                ToastUtil.showToast(CreateChannelSuccessActivity.this, R.string.share_failed, Toast.LENGTH_SHORT);
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Each share case copies the panel's drawing cache with createBitmap before disabling the
        // cache, because disabling it destroys the cached bitmap that getDrawingCache returned.
        NBSEventTrace.onClickEvent(view);
        Intent i;
        Bitmap shareBmap = null;
        switch (view.getId()) {
            case R.id.share_to_pengyouquan_iv:
                mQrcodeInfoLl.setDrawingCacheEnabled(true);
                shareBmap = Bitmap.createBitmap(mQrcodeInfoLl.getDrawingCache());
                mQrcodeInfoLl.setDrawingCacheEnabled(false);

                ShareData.shareTo = 1;
                ShareData.contentType = 1;

                String bottomTxt = getString(R.string.share_qrcode_bottom_txt);

                // The composed bitmap arrives later in the callback; a null result shares nothing.
                // The two Weixin cases differ only in the ShareData target, the analytics value
                // and the boolean passed to shareToWeixin.
                new DrawShareQrcodeBitmap(this, bottomTxt, shareBmap, true, new DrawShareQrcodeBitmap.CallbackListener() {
                    @Override
                    public void returnResultBitmap(Bitmap bitmap) {
                        if (bitmap != null) {
                            WeixinShareUtil.shareToWeixin(CreateChannelSuccessActivity.this, bitmap, true);
                        }
                    }
                }).execute();
                // The analytics event is sent as soon as the task starts, so it is recorded even
                // if the composed bitmap later comes back null.
                HashMap<String, String> params = getDefaultMap();
                params.put("key_share_to_social_network", "pengyouquan");
                MobclickAgent.onEvent(SameApplication.sameApp, "event_share_channel_qr_code", params);
                break;
            case R.id.share_to_wechat_iv:
                mQrcodeInfoLl.setDrawingCacheEnabled(true);
                shareBmap = Bitmap.createBitmap(mQrcodeInfoLl.getDrawingCache());
                mQrcodeInfoLl.setDrawingCacheEnabled(false);

                ShareData.shareTo = ShareData.WEIXIN_FRIEND;
                ShareData.contentType = 1;

                String bottomTxt2 = getString(R.string.share_qrcode_bottom_txt);

                new DrawShareQrcodeBitmap(this, bottomTxt2, shareBmap, true, new DrawShareQrcodeBitmap.CallbackListener() {
                    @Override
                    public void returnResultBitmap(Bitmap bitmap) {
                        if (bitmap != null) {
                            WeixinShareUtil.shareToWeixin(CreateChannelSuccessActivity.this, bitmap, false);
                        }
                    }
                }).execute();

                HashMap<String, String> params2 = getDefaultMap();
                params2.put("key_share_to_social_network", "weixin");
                MobclickAgent.onEvent(SameApplication.sameApp, "event_share_channel_qr_code", params2);
                break;
            case R.id.share_to_weibo_iv:
                // The text and URL are final so the callback can use them. The share text is built
                // from the channel name and summary, and the URL is the same one encoded into the
                // on-screen QR code.
                final String shareTxt = getString(R.string.msg_share_2_weibo_qr_code, mChannelName, mChannelSummary);
                final String qrCodeUrl = createQECodeUrl(mChannelId, mCate);
                mQrcodeInfoLl.setDrawingCacheEnabled(true);
                shareBmap = Bitmap.createBitmap(mQrcodeInfoLl.getDrawingCache());
                mQrcodeInfoLl.setDrawingCacheEnabled(false);


                ShareData.shareTo = ShareData.WEIBO;
                ShareData.contentType = 1;

                String bottomTxt3 = getString(R.string.share_qrcode_bottom_txt);

                // Unlike the two Weixin cases, false is passed to DrawShareQrcodeBitmap here. The
                // result is handed to EditWeiboShareTxtActivity instead of being shared directly.
                new DrawShareQrcodeBitmap(this, bottomTxt3, shareBmap, false, new DrawShareQrcodeBitmap.CallbackListener() {
                    @Override
                    public void returnResultBitmap(Bitmap bitmap) {
                        if (bitmap != null) {
                            EditWeiboShareTxtActivity.startShareWeiboWidthBitmap(getActivity(), shareTxt, qrCodeUrl, bitmap);
                        }
                    }
                }).execute();

                HashMap<String, String> params3 = getDefaultMap();
                params3.put("key_share_to_social_network", "weibo");
                MobclickAgent.onEvent(SameApplication.sameApp, "event_share_channel_qr_code", params3);
                break;
            case R.id.action_bar_right_tv:
                //跳转到频道
                i = new Intent(getActivity(), ChannelInfoActivity.class);
                // Card channels also ask the channel screen to show a settings promotion.
                if (ChannelCateConstants.CHANNEL_TYPE_CARD.equals(mCate)) {
                    i.putExtra("show_channel_settings_promotion", true);
                }
                // The id is parsed as a long, so the channel_id extra must be a decimal number
                // string. This screen finishes after starting the channel screen.
                i.putExtra("channel_id", Long.parseLong(mChannelId));
                i.putExtra("cate", mCate);
                startActivity(i);

                HashMap<String, String> params4 = new HashMap<>();
                params4.put("key_event_activity", CreateChannelSuccessActivity.class.getName());
                MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", params4);
                finish();
                break;
            case R.id.save_qr_code_iv:
                saveQrcode();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the link that is encoded into the QR code and passed along with Weibo shares, using
     * the channel id and category exactly as given.
     */
    private String createQECodeUrl(String channelId, String cate) {
        return "https://app.example/channel/" + channelId + "/senses?cate=" + cate;
    }

    /**
     * Encodes the string as a QR bitmap requested at 300 by 300 pixels.
     */
    public Bitmap Create2DCode(String str) throws WriterException {
        //生成二维矩阵,编码时指定大小
        return Create2DCodeWithSize(str, 300, 300);
    }

    /**
     * Encodes str as a QR code and returns it as an ARGB_8888 bitmap. The bitmap size is taken
     * from the returned matrix, not from the arguments. Set modules become opaque black. Unset
     * modules stay 0 in the pixel array, which is fully transparent rather than white.
     */
    public static Bitmap Create2DCodeWithSize(String str, int width, int height) throws WriterException {
        Bitmap bitmap = null;
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // A zero margin makes the code fill the bitmap with no quiet zone around it.
        hints.put(EncodeHintType.MARGIN, 0);

        BitMatrix matrix = new MultiFormatWriter().encode(str,
                BarcodeFormat.QR_CODE, width, height, hints);
        width = matrix.getWidth();
        height = matrix.getHeight();
        int[] pixels = new int[width * height];
        //二维矩阵转为一维像素数组,也就是一直横着排了
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                }

            }
        }

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width because each row in the array is exactly one bitmap row.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void saveQrcode() {
        try {
            mQrcodeInfoLl.setDrawingCacheEnabled(true);
            Bitmap shareBmap = Bitmap.createBitmap(mQrcodeInfoLl.getDrawingCache());
            mQrcodeInfoLl.setDrawingCacheEnabled(false);

            // mkdir creates only one level, so the NortaRix folder must exist before image/ is
            // created under it. The results of both calls are ignored, and a failed mkdir shows up
            // later as a failed save.
            String samePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NortaRix/";
            File sameFile = new File(samePath);
            if (!sameFile.exists()) {
                sameFile.mkdir();
            }

            String downloadPath = samePath + "image/";
            File downloadFile = new File(downloadPath);
            if (!downloadFile.exists()) {
                downloadFile.mkdir();
            }

            // The file name is the current time in milliseconds followed by .jpg.
            String path = downloadPath + System.currentTimeMillis() + ".jpg";
            ImageUtils.saveBitmapToFile(shareBmap, path, new ImageUtils.SaveImageCallBackListener() {
                @Override
                public void saveImageCallBack(boolean state) {
                    // The scan broadcast makes the new file visible to gallery apps before the
                    // path is shown.
                    if (state) {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(new File(path));
                        intent.setData(uri);
                        sendBroadcast(intent);

                        String success = getString(R.string.toast_save_image_success, path);
                        Toast.makeText(CreateChannelSuccessActivity.this, success, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(CreateChannelSuccessActivity.this, getString(R.string.toast_save_qrcode_image_failed), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void returnBitmapCallBack(Bitmap bitmap) {

                }
            });
        } catch (Exception e) {
            Toast.makeText(CreateChannelSuccessActivity.this, getString(R.string.toast_save_qrcode_image_failed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to WeiboShareUtil after the base handling.
        WeiboShareUtil.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the shared analytics parameters. The source screen is CreateNewChannelFragment's
     * class name when is_show was true, and ChannelStateActivity's otherwise. The channel id and
     * name are added in both cases.
     */
    private HashMap<String, String> getDefaultMap() {
        HashMap<String, String> params = new HashMap<>();
        if (mNeedViewChannel) {
            params.put("key_event_activity", CreateNewChannelFragment.class.getName());
        } else {
            params.put("key_event_activity", ChannelStateActivity.class.getName());
        }
        params.put("key_channel_id", mChannelId);
        params.put("key_channel_name", mChannelName);
        return params;
    }
}
