/*
 * Shows a sectioned list of store icons fetched from "/store/icons/list" and plays a claw-machine
 * animation when an item is tapped. The tapped item's view is snapshotted into a bitmap, and the
 * clipper drops to it while its arm stretches and its jaws open. The jaws then close, the clipper
 * rises carrying the snapshot, and a confirm panel describes the chosen icon. The steps chain
 * through animator callbacks in a fixed order: startClipperAnim, closeClipperAnim,
 * reverseClipperAnim, then showConfirm. mIsAnimating and resetStateOfIconHand guard that shared
 * clipper state, and confirming either returns the icon to a caller or opens IconOrderActivity.
 */
package com.nortarix.android.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.IconShopAdapter;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.bean.IconCategoryDto;
import com.nortarix.android.bean.IconInfoDto;
import com.nortarix.android.bean.IconListResult;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.widget.RecyclerItemClickListener;
import com.tonicartos.superslim.LayoutManager;

import java.util.List;

public class IconShopActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = IconShopActivity.class.getSimpleName();
    private View mClipperView;
    private View mClipperArmView;
    private View mClipperBodyView;
    private ImageView mClipperLeftPartIv;
    private ImageView mClipperRightPartIv;
    private ImageView mClipperIconView;
    /**
     * Set true when the drop animation actually starts, and cleared by resetStateOfIconHand or a
     * cancelled drop. While true, a new tap does not replace mCurrentIcon and instead cancels the
     * running drop.
     */
    private boolean mIsAnimating = false;
    private IconShopAdapter mAdapter = new IconShopAdapter(this);
    private boolean mFixedChannel;
    private String mChannelId;
    private String mChannelName;
    private int mRequestCode;
    /**
     * Resting height of the arm, measured once after the first layout pass; it also serves as the
     * body's resting y. It stays 0 until that layout has happened.
     */
    private int mClipperArmViewHeight;
    private View mIconConfirmBackground;
    private NetworkImageView mIconConfirmImageView;
    private TextView mIconNumberTextView;
    private TextView mIconNameTextView;
    private TextView mIconENameTextView;
    /**
     * Icon shown in the confirm panel and passed on by enterIconOrder; it is only replaced by taps
     * made while no animation runs.
     */
    private IconInfoDto mCurrentIcon;
    private View mIconConfirmView;
    private View mIconConfirmBodyView;

    /**
     * Requested once from onCreate. A null result or null category list leaves the adapter's
     * current list untouched.
     */
    private HttpAPI.Protocol<IconListResult> mIconProtocol = mHttp.createGetDTOProtocol("/store/icons/list", IconListResult.class,
            new HttpAPI.Listener<IconListResult>() {
                @Override
                public void onSuccess(IconListResult result, String msg) {
                    super.onSuccess(result, msg);
                    if (result != null && result.categories != null) {
                        processIconList(result.categories);
                    }
                }
            });

    /**
     * Maximum jaw rotation in degrees; the left part turns by +angle and the right part by -angle.
     */
    private static final float CLIPER_ANGLE = 45f;
    private static final double CLIPPER_SPEED = 400d; // dp per second
    /**
     * Floor in milliseconds for the drop duration, so short drops are still visible.
     */
    private static final int MIN_DURATION = 500;
    /**
     * Fraction of interpolated drop progress after which the jaws start opening.
     */
    private static final float timeToOpenCliperFactor = 0.6f;

    /**
     * Null name or id extras are left out, so loadIntent reads them back as null. No "requestCode"
     * extra is set here, so a shop opened this way goes to the order screen on confirm.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start it.
     */
    public static void startWithChannelInfo(Context ctx, String channelName, String channelId, boolean fixChannel) {
        Intent intent = new Intent(ctx, IconShopActivity.class);
        if (channelName != null) {
            intent.putExtra("channel_name", channelName);
        }
        if (channelId != null) {
            intent.putExtra("channel_id", channelId);
        }
        intent.putExtra("fixed", fixChannel);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadIntent(getIntent());
        setContentView(R.layout.activity_icon_shop);

        mIconConfirmBackground = findViewById(R.id.icon_shop_confirm_bg);
        mIconConfirmImageView = (NetworkImageView) findViewById(R.id.icon_shop_confirm_iv);
        mIconNumberTextView = (TextView) findViewById(R.id.icon_shop_icon_no);
        mIconNameTextView = (TextView) findViewById(R.id.icon_shop_icon_name);
        mIconENameTextView = (TextView) findViewById(R.id.icon_shop_icon_ename);
        mIconConfirmView = findViewById(R.id.icon_shop_icon_confirm);
        mIconConfirmBodyView = findViewById(R.id.icon_shop_confirm_body);
        View confirmLayout = findViewById(R.id.icon_shop_confirm_rl);
        confirmLayout.setOnClickListener(this);
        mIconConfirmView.setOnClickListener(this);
        mIconConfirmBackground.setOnClickListener(this);

        mClipperView = findViewById(R.id.icon_shop_clipper);
        mClipperArmView = findViewById(R.id.icon_shop_clipper_arm);
        // Removes itself on the first callback, so the arm's rest height is captured exactly once,
        // before any animation stretches it.
        mClipperArmView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mClipperArmView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mClipperArmViewHeight = mClipperArmView.getMeasuredHeight();
            }
        });
        mClipperBodyView = findViewById(R.id.icon_shop_clipper_body);
        mClipperIconView = (ImageView) findViewById(R.id.icon_shop_clipper_icon);
        mClipperLeftPartIv = (ImageView) findViewById(R.id.icon_shop_clipper_left);
        mClipperRightPartIv = (ImageView) findViewById(R.id.icon_shop_clipper_right);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.icon_shop_rv);
        recyclerView.setLayoutManager(new LayoutManager(getActivity()));

        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(recyclerView, new RecyclerItemClickListener.SimpleOnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The item view is copied through its drawing cache; createBitmap makes a separate
                // copy, so the snapshot stays valid after the cache is disabled again.
                IconInfoDto iconInfo = mAdapter.getIconInfoByPosition(position);
                if (iconInfo != null) {
                    if (!mIsAnimating) {
                        mCurrentIcon = iconInfo;
                    }
                    view.setDrawingCacheEnabled(true);
                    Bitmap bm = Bitmap.createBitmap(view.getDrawingCache());
                    view.setDrawingCacheEnabled(false);
                    int[] locations = new int[2];
                    view.getLocationInWindow(locations);
                    // The window y is shifted up by a fixed 66dp so the clipper, laid out below
                    // that bar, targets the item's on-screen position.
                    int heightOfActionBar = DisplayUtils.dip2px(getActivity(), 66);
                    startClipperAnim(locations[0], locations[1] - heightOfActionBar, bm);
                }
            }
        }));

        mIconProtocol.request();
        adjustLayout();
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        if (getActionBar() != null) {
            getActionBar().getCustomView().setBackgroundColor(getResources().getColor(R.color.default_orange));

            TextView leftTv = (TextView) getActionBar().getCustomView().findViewById(R.id.action_bar_left_tv);
            leftTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actionbar_back_bg, 0, 0, 0);
            leftTv.setTextColor(getResources().getColor(R.color.white));
            getActionBar().getCustomView().findViewById(R.id.ab_divide_line).setVisibility(View.GONE);
        }
    }

    @Override
    protected String getBaseTitle() {
        return "ICON商店";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the channel and request-code fields are refreshed; the icon list and any running
        // animation are left as they are.
        loadIntent(intent);
    }

    private void adjustLayout() {
        // Waits for a layout pass with a nonzero width, then makes the body square and the image a
        // square 90dp narrower. Example at density 2: a 300px-wide body gets height 300 and a
        // 120x120 image (300 - 180).
        mIconConfirmBodyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mIconConfirmBodyView.getWidth() > 0) {
                    mIconConfirmBodyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    RelativeLayout.LayoutParams bodyParams = (RelativeLayout.LayoutParams) mIconConfirmBodyView.getLayoutParams();
                    bodyParams.height = mIconConfirmBodyView.getWidth();
                    mIconConfirmBodyView.setLayoutParams(bodyParams);

                    RelativeLayout.LayoutParams ivParams = (RelativeLayout.LayoutParams) mIconConfirmImageView.getLayoutParams();
                    int w = mIconConfirmBodyView.getWidth() - DisplayUtils.dip2px(IconShopActivity.this, 90);
                    ivParams.height = w;
                    ivParams.width = w;
                    mIconConfirmImageView.setLayoutParams(ivParams);
                }
            }
        });
    }

    private void loadIntent(Intent intent) {
        // Missing extras fall back to false, null and 0; a requestCode of 0 selects the "open
        // order screen" path in enterIconOrder.
        mFixedChannel = intent.getBooleanExtra("fixed", false);
        mChannelId = intent.getStringExtra("channel_id");
        mChannelName = intent.getStringExtra("channel_name");
        mRequestCode = intent.getIntExtra("requestCode", 0);
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Clicks on the confirm container match no case and do nothing, so only the background
        // hides the panel.
        switch (v.getId()) {
            case R.id.icon_shop_confirm_bg:
                hideConfirm();
                break;

            case R.id.icon_shop_icon_confirm:
                enterIconOrder(mCurrentIcon);
                break;
        }
    }

    private void processIconList(List<IconCategoryDto> list) {
        mAdapter.setIconList(list);
    }

    private void startClipperAnim(float x, final float targetY, Bitmap chooseItemBitmap) {
        // While animating, cancelling the body animator runs the active cancel listener, which
        // resets the clipper. The fresh snapshot is not needed then and is recycled at once.
        if (mIsAnimating) {
            mClipperBodyView.animate().cancel();
            chooseItemBitmap.recycle();
        } else {
            mClipperView.setVisibility(View.VISIBLE);
            mClipperIconView.setImageBitmap(chooseItemBitmap);
            // The held icon stays hidden during the drop and appears only when reverseClipperAnim
            // starts raising.
            mClipperIconView.setVisibility(View.GONE);
            mClipperView.setX(x);

            // The body stops 33dp above the item. Duration is the distance in dp at 400dp per
            // second, floored at 500ms. Example: 600dp gives 1500ms, and 100dp gives 250ms, raised
            // to 500ms.
            float targetY2 = targetY - DisplayUtils.dip2px(this, 33f);
            final int duration = Math.max(MIN_DURATION, (int) (DisplayUtils.px2dip(this, targetY2) / CLIPPER_SPEED * 1000));

            mClipperBodyView.animate().y(targetY2).setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator() {
                        @Override
                        public float getInterpolation(float input) {
                            float f = super.getInterpolation(input);
                            // getInterpolation runs on every frame, so it doubles as a per-frame
                            // hook that stretches the arm along with the body. The height goes
                            // from 10dp at f=0 to (targetY - rest height) + 10dp at f=1.
                            mClipperArmView.getLayoutParams().height = (int) ((targetY - mClipperArmViewHeight) * f) + DisplayUtils.dip2px(getActivity(), 10);
                            mClipperArmView.requestLayout();

                            if (f >= timeToOpenCliperFactor) {
                                // The remaining progress is rescaled to 0..1. Example: f=0.8 gives
                                // f2 = 0.2/0.4 = 0.5, so the jaws sit at +22.5 and -22.5 degrees.
                                float f2 = (f - timeToOpenCliperFactor) / (1 - timeToOpenCliperFactor);
                                mClipperLeftPartIv.setRotation(CLIPER_ANGLE * f2);
                                mClipperRightPartIv.setRotation(-CLIPER_ANGLE * f2);
                            }
                            return f;
                        }
                    }).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mIsAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A ViewPropertyAnimator keeps its listener for later animations on the same
                    // view, so it is cleared before the next phase reuses the body's animator.
                    mClipperBodyView.animate().setListener(null);
                    MediaPlayWorker.getInstance().playAudioSource(R.raw.icon_clip);
                    // The body's current y becomes the arm start height for the raise. Half the
                    // drop duration is passed on, and closeClipperAnim halves it again: a 1500ms
                    // drop gives a 375ms raise.
                    closeClipperAnim((int) mClipperBodyView.getY(), duration / 2);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mClipperBodyView.animate().setListener(null);
                    // A cancelled drop never reaches the close and raise phases, so the clipper is
                    // restored here directly.
                    resetStateOfIconHand();
                    mIsAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }
    }

    private void closeClipperAnim(final int iconArmStartHeight, final int duration) {
        // Both jaws rotate back to 0 over a fixed 200ms. Only the right jaw carries a listener, so
        // its end alone triggers the raise.
        mClipperLeftPartIv.animate().setDuration(200)
                .setInterpolator(new AccelerateInterpolator()).rotation(0);

        mClipperRightPartIv.animate().setDuration(200)
                .setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                reverseClipperAnim(iconArmStartHeight, duration / 2);
                // The Handler is bound to the calling thread's looper, and the raise sound plays
                // 150ms after the raise begins.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MediaPlayWorker.getInstance().playAudioSource(R.raw.icon_raise);
                    }
                }, 150);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // If the jaw closing is cancelled the raise never starts, so the clipper is
                // restored here instead.
                resetStateOfIconHand();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).rotation(0);
    }

    private void reverseClipperAnim(final int iconArmStartHeight, int duration) {
        // The body returns to y = rest arm height while the arm shrinks linearly in f. Example:
        // start 800, rest 100, f=0.5 gives 800 - 350 = 450.
        mClipperBodyView.animate().y(mClipperArmViewHeight).setDuration(duration)
                .setInterpolator(new AccelerateInterpolator() {
                    @Override
                    public float getInterpolation(float input) {
                        float f = super.getInterpolation(input);
                        mClipperArmView.getLayoutParams().height = iconArmStartHeight - (int) ((iconArmStartHeight - mClipperArmViewHeight) * f);
                        mClipperArmView.requestLayout();
                        return f;
                    }
                }).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Revealing the snapshot now makes the item appear to be lifted by the jaws.
                mClipperIconView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mClipperBodyView.animate().setListener(null);

                // The reset runs before showConfirm, so the clipper is hidden and the snapshot
                // recycled by the time the panel appears.
                resetStateOfIconHand();
                MediaPlayWorker.getInstance().playAudioSource(R.raw.icon_drop);
                showConfirm();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mClipperBodyView.animate().setListener(null);
                resetStateOfIconHand();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * Returns the clipper to its resting pose and releases the snapshot. The drawable must be the
     * BitmapDrawable set in startClipperAnim. The image is cleared before recycle so the view no
     * longer holds the recycled bitmap.
     */
    private void resetStateOfIconHand() {
        mIsAnimating = false;
        mClipperArmView.getLayoutParams().height = mClipperArmViewHeight;
        mClipperArmView.requestLayout();
        mClipperBodyView.setY(mClipperArmViewHeight);
        mClipperLeftPartIv.setRotation(0);
        mClipperRightPartIv.setRotation(0);
        mClipperView.setVisibility(View.GONE);
        Bitmap bitmap = ((BitmapDrawable) mClipperIconView.getDrawable()).getBitmap();
        mClipperIconView.setImageResource(0);
        bitmap.recycle();
    }

    private void showConfirm() {
        // Relies on mCurrentIcon having been set by the tap that started this animation chain.
        mIconNumberTextView.setText(mCurrentIcon.pnum);
        mIconNameTextView.setText(mCurrentIcon.name);
        mIconENameTextView.setText(mCurrentIcon.ename);

        // NetworkImageView fetches the image by URL through the shared Volley ImageLoader.
        mIconConfirmImageView.setImageUrl(mCurrentIcon.icon_url, VolleyTool.getInstance(this).getmImageLoader());
        mIconConfirmBackground.setVisibility(View.VISIBLE);
    }

    private void hideConfirm() {
        mIconConfirmBackground.setVisibility(View.GONE);
    }

    /**
     * With a nonzero request code the icon goes back to the caller as a RESULT_OK extra and the
     * shop finishes. Otherwise IconOrderActivity is opened with the channel extras, skipping any
     * that are null.
     */
    private void enterIconOrder(final IconOrderActivity.IconData iconData) {
        hideConfirm();
        if (mRequestCode != 0) {
            Intent intent = new Intent();
            intent.putExtra("icon_data", iconData);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent(this, IconOrderActivity.class);
            intent.putExtra("fixed", mFixedChannel);
            if (mChannelId != null) {
                intent.putExtra("channel_id", mChannelId);
            }
            if (mChannelName != null) {
                intent.putExtra("channel_name", mChannelName);
            }
            intent.putExtra("icon_data", iconData);
            startActivity(intent);
        }
    }
}
