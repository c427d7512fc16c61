/*
 * Picks and builds the bottom panel fragment for a channel info screen from the channel's
 * category. It also gives every panel the shared channel detail, a cast to the host activity,
 * default result hooks for subclasses to override, and a factory for a styled button that jumps to
 * a channel. create() stores the detail under "channel_detail" and onCreate reads it back, so a
 * panel must be built through create or be given that argument itself.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.nortarix.android.R;
import com.nortarix.android.bean.ChannelDetailDto;

public class ChannelInfoBottomAbstractFragment extends BaseFragment {

    /**
     * Filled from the fragment arguments in onCreate, so subclasses can use it from their own
     * onCreate once super.onCreate has run.
     */
    protected ChannelDetailDto mChannelDetail;

    /**
     * Throws ClassCastException if the fragment is hosted by any activity other than
     * ChannelInfoActivity.
     */
    protected ChannelInfoActivity getChannelInfoActivity() {
        return (ChannelInfoActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is dereferenced directly, so a fragment built without arguments fails
        // here; create() always supplies this key.
        mChannelDetail = (ChannelDetailDto) getArguments().getSerializable("channel_detail");
    }

    public void onRequestedCameraOrGalleryImage(String fullImagePath, String cropInfo,
                                         Bitmap fullBmp, Bitmap thumbBmp, Abstract.ImageRequestOptions options) {
        //为了兼容子类的default函数
    }

    /**
     * By default it reports the result as not handled by returning false; a subclass that consumes
     * a request code overrides it.
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        //为了兼容子类的default函数
        return false;
    }

    public static Button createBottomBtn(final Activity context, final long channelId){
        Button bottomBtn = new Button(context);
        bottomBtn.setBackgroundResource(R.color.text_blue);
        bottomBtn.setText("去频道");
        bottomBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        bottomBtn.setTextColor(Color.WHITE);
        bottomBtn.setGravity(Gravity.CENTER);
        bottomBtn.getPaint().setFakeBoldText(true);

        bottomBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if( context != null ){
                    // Opens the target channel and then finishes the current activity.
                    ChannelInfoActivity.start(context, channelId);
                    context.finish();
                }
            }
        });
        return bottomBtn;
    }

    /**
     * Category 8 gives the sticker panel, 7 the punch panel, 6 the vote panel, and any other value
     * the input panel; each one gets the detail under the key that onCreate reads.
     */
    public static ChannelInfoBottomAbstractFragment create(ChannelDetailDto channelDetail){
        ChannelInfoBottomAbstractFragment fragment;


        int cate = channelDetail.getCate();

        if( 8 == cate ){
            ChannelInfoBottomStickerFragment stickerFragment = new ChannelInfoBottomStickerFragment();
            fragment = stickerFragment;

            Bundle bundle = new Bundle();
            bundle.putSerializable("channel_detail", channelDetail);
            stickerFragment.setArguments(bundle);
        }
        else if( 7 == cate ){
            ChannelInfoBottomPunchFragment mPunchBottomFragment = new ChannelInfoBottomPunchFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("channel_detail", channelDetail);
            mPunchBottomFragment.setArguments(bundle);
            fragment =  mPunchBottomFragment;
        }
        else if (6 == cate) {
            ChannelInfoBottomVoteFragment mVoteBottomFragment = new ChannelInfoBottomVoteFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("channel_detail", channelDetail);
            mVoteBottomFragment.setArguments(bundle);
            fragment =  mVoteBottomFragment;
        }
        else{
            ChannelInfoBottomInputFragment mInputBottomFragment = new ChannelInfoBottomInputFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("channel_detail", channelDetail);
            mInputBottomFragment.setArguments(bundle);
            fragment = mInputBottomFragment;
        }

        return fragment;
    }

}
