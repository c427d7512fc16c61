/*
 * Loads the sticker images for one channel from the network and lets the user choose one. The
 * results fill a grid; tapping a cell hides the grid and scales in a page-flip preview while the
 * button group slides into view. Previous, next and flip gestures all move mCurPos and mCurUrl
 * together, so Use returns the sticker on screen as the "sticker_url" extra. Cancel or Back while
 * the preview is showing plays the reverse animations, and the grid comes back only when the
 * shrink animation ends.
 */
package com.nortarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.aphidmobile.flip.FlipViewController;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.ChooseNetworkStickerAdapter;
import com.nortarix.android.bean.ChooseNetworkStickerDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.ChooseNetworkStickerProtocolNew;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;

import java.util.List;

/**
 * 从网络选取贴纸图片
 */
public class ChooseNetworkStickerActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private View mPreviewRl;// 预览图

    private View mPreviewBtnRl;// 右侧按钮

    private FrameLayout mFlipFl;// 翻页框

    private FlipViewController mFlipFvc;// 翻页提供的自定义控件

    private GridView mStickerGv;// 下载到的网络图片

    private TextView mUseTv;// 确认按钮

    private TextView mCancelTv;// 取消按钮

    private ImageView mPreviousIv;// 上一图

    private ImageView mNextIv;// 下一图

    private ChooseNetworkStickerAdapter mAdapter;

    private ChooseNetworkStickerProtocolNew mProtocol;

    private String mChannelId;// 频道ID

    private TextView mTitleTv;// 标题

    private String mCurUrl;// 当前url

    /**
     * Null until the request succeeds; the grid adapter and the flip adapter share this list.
     */
    private List<ChooseNetworkStickerDto> mStickerUrls;

    /**
     * -1 means no preview has been opened yet, and the previous/next guards then do nothing.
     */
    private int mCurPos = -1;// 当前图片位置，默认-1

    private ScaleAnimation mScaleAnim;// 显示动画,表情预览图从小逐渐变成一定大小

    private ScaleAnimation mReverseScaleAnim;// 隐藏动画图片变小消失

    private TranslateAnimation mTranAnim;// 按钮组动画的显示

    private TranslateAnimation mReverseTranAnim;// 按钮组动画的消失

    private TextView mLeftTv;

    private TextView mRightTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_network_sticker);
        // The channel id extra is passed to the protocol to pick which stickers are loaded.
        mChannelId = getIntent().getStringExtra("channel_id");
        initUI();
        initAnimation();
        initProtocol();
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_choose_network_sticker);
    }

    private void initUI() {
        mPreviewRl = findViewById(R.id.sticker_preview_rl);
        mPreviewBtnRl = findViewById(R.id.sticker_btn_rl);
        mFlipFl = (FrameLayout) findViewById(R.id.sticker_flip_fl);
        // The flip controller is created in code and placed inside the layout's frame.
        mFlipFvc = new FlipViewController(this, FlipViewController.HORIZONTAL);
        mFlipFl.addView(mFlipFvc);

        // 右侧按钮
        mUseTv = (TextView) findViewById(R.id.sticker_use_tv);
        mUseTv.setOnClickListener(this);
        mCancelTv = (TextView) findViewById(R.id.sticker_cancel_tv);
        mCancelTv.setOnClickListener(this);

        // 预览左右选择
        mPreviousIv = (ImageView) findViewById(R.id.sticker_pre_tv);
        mPreviousIv.setOnClickListener(this);
        mNextIv = (ImageView) findViewById(R.id.sticker_next_tv);
        mNextIv.setOnClickListener(this);

        mStickerGv = (GridView) findViewById(R.id.sticker_gv);
        // Starts with no data; the success callback fills it.
        mAdapter = new ChooseNetworkStickerAdapter(this, null);
        mStickerGv.setAdapter(mAdapter);
        mStickerGv.setOnItemClickListener(this);
    }

    private void initAnimation() {
        // Grows from nothing to full size around the view's centre in 300 ms; because fillAfter is
        // false, the view does not stay scaled once the animation ends.
        mScaleAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        mScaleAnim.setFillAfter(false);
        mScaleAnim.setDuration(300);

        mReverseScaleAnim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        mReverseScaleAnim.setFillAfter(false);
        mReverseScaleAnim.setDuration(300);

        // Moves the button group from its own place down by its own height in 180 ms; fillAfter
        // keeps it off-screen after hiding.
        mTranAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        mTranAnim.setFillAfter(true);
        mTranAnim.setDuration(180);

        // The reverse of mTranAnim: it slides the button group up from one height below into
        // place.
        mReverseTranAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        mReverseTranAnim.setFillAfter(true);
        mReverseTranAnim.setDuration(180);

        // Only the shrink animation has a listener: the preview stays visible while it plays, and
        // the grid swaps back in when it ends.
        mReverseScaleAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mStickerGv.setVisibility(View.VISIBLE);
                mPreviewRl.setVisibility(View.GONE);
            }
        });
    }

    private void initProtocol() {
        mProtocol = new ChooseNetworkStickerProtocolNew(chooseNetworkStickerRequestListener, mChannelId);
        // Results arrive in chooseNetworkStickerRequestListener.
        mProtocol.connectionHttp(64);
    }

    /**
     * onError and onRequest are empty, so a failed request leaves the grid empty with no message.
     */
    private RequestManager.RequestListener chooseNetworkStickerRequestListener = new RequestManager.RequestListener() {
        @Override
        public void onError(String errorMsg, int code, String url, int actionId) {

        }

        @Override
        public void onRequest() {

        }

        @Override
        public void onSuccess(String response, String url, int actionId) {
            if (mProtocol != null) {
                // The response is parsed into the protocol first; if getResults is null, the grid
                // and flip view stay as they were.
                mProtocol.parsePackage(response);
                if (mProtocol.getResults() != null) {
                    mStickerUrls = mProtocol.getResults();
                    mAdapter.setData(mStickerUrls);
                    // Setting the adapter again makes the grid redraw with the new data.
                    mStickerGv.setAdapter(mAdapter);
                    // 为翻页提供适配器
                    mFlipFvc.setAdapter(new MyAdapter(ChooseNetworkStickerActivity.this, mStickerUrls));
                    // Both adapters use the same list, so a grid position and a flip page index
                    // name the same sticker.
                    mFlipFvc.setOnViewFlipListener(new FlipViewController.ViewFlipListener() {
                        @Override
                        public void onViewFlipped(View arg0, int pos) {
                            // Keeps the current position and URL in step when the user flips by
                            // gesture, so Use returns the page on screen.
                            mCurPos = pos;
                            mCurUrl = mStickerUrls.get(mCurPos).getSrc();
                        }
                    });
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back while previewing behaves like Cancel; the preview is set to GONE only when
        // mReverseScaleAnim finishes.
        if (mPreviewRl.getVisibility() == View.VISIBLE) {// 预览可见时隐藏并保留以前状态
            mFlipFl.startAnimation(mReverseScaleAnim);
            mPreviewBtnRl.startAnimation(mTranAnim);
        } else {
            super.onBackPressed();
        }
    }

    /**
	 * 点击item预览图片
	 */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid has no header, so the tapped position is used directly as the list index.
        mCurPos = position;
        mStickerGv.setVisibility(View.GONE);
        mPreviewRl.setVisibility(View.VISIBLE);
        mCurUrl = mStickerUrls.get(position).getSrc();
        // The flip view jumps to the tapped sticker before the scale-in starts.
        mFlipFvc.setSelection(mCurPos);
        mFlipFl.startAnimation(mScaleAnim);
        mPreviewBtnRl.startAnimation(mReverseTranAnim);
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.sticker_cancel_tv:// 取消预览图片
                mFlipFl.startAnimation(mReverseScaleAnim);
                mPreviewBtnRl.startAnimation(mTranAnim);
                break;
            case R.id.sticker_pre_tv:// 预览上一张图片
                // With five stickers at position 3, this moves to 2; at 0 a toast says it is the
                // first image; at -1 nothing happens.
                if (mCurPos > 0 && mCurPos < mAdapter.getCount()) {
                    mCurPos--;
                    mCurUrl = mStickerUrls.get(mCurPos).getSrc();
                    mFlipFvc.setSelection(mCurPos);
                } else if (mCurPos == 0) {
                    Toast.makeText(ChooseNetworkStickerActivity.this, R.string.toast_first_img, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.sticker_next_tv:// 预览下一张图片
                // 此监听表明当前不是最后一张
                if (mCurPos >= 0 && mCurPos < mAdapter.getCount() - 1) {
                    mCurPos++;
                    mCurUrl = mStickerUrls.get(mCurPos).getSrc();
                    mFlipFvc.setSelection(mCurPos);
                } else if (mCurPos == mAdapter.getCount() - 1) {
                    Toast.makeText(ChooseNetworkStickerActivity.this, R.string.toast_last_img, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.sticker_use_tv:
                // Returns the URL last set by a tap, a flip or the previous/next buttons.
                Intent i = new Intent();
                i.putExtra("sticker_url", this.mCurUrl);
                setResult(RESULT_OK, i);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Supplies the flip controller with one page per sticker, reusing inflated views through the
     * ViewHolder kept in their tag.
     */
    public static class MyAdapter extends BaseAdapter {

        private List<ChooseNetworkStickerDto> mImageUrls;

        private Context mContext;

        public MyAdapter(Context c, List<ChooseNetworkStickerDto> data) {
            this.mContext = c;
            this.mImageUrls = data;
        }

        @Override
        public int getCount() {
            return mImageUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return mImageUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_flip_gallery_item, null);
                holder.mImageNiv = (NetworkImageView) convertView.findViewById(R.id.sticker_preview_niv);
                convertView.setTag(holder);
            }
            // Screen width less 10 dp, passed as both width and height, so the request asks for a
            // square image; e.g. a 1080 px screen with 10 dp at 30 px gives 1050.
            int width = mContext.getResources().getDisplayMetrics().widthPixels
                    - DisplayUtils.dip2px(mContext, 10);
            holder.mImageNiv.setImageUrl(
                    ImageUtils.formateImageUrl(mImageUrls.get(position).getSrc(), width, width), VolleyTool
                            .getInstance(mContext).getmImageLoader());
            return convertView;
        }
    }

    /**
     * Caches the page's image view in the convertView tag so recycled pages skip findViewById.
     */
    private static class ViewHolder {
        NetworkImageView mImageNiv;

    }
}
