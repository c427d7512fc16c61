/*
 * Builds list items for video senses (category 13). When a holder is created, the video container
 * is sized as a square of screen width. Binding hands position, source, cover and sticker to
 * VideoSenseItemLayout and stores the cover as the item's photo. Deleting an item stops its video
 * before the parent's delete runs.
 */
package com.nortarix.android.widget.sense;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.widget.VideoSenseItemLayout;

/**
 * 创建视频简介Item
 */
public class VideoSenseViewCreator extends CommonSenseViewCreator {
    private final static String TAG = VideoSenseViewCreator.class.getSimpleName();

    @Override
    protected int getClassCate() {
        return 13;
    }

    @Override
    protected int getClassViewResId() {
        return R.layout.channel_info_listview_item_video;
    }



    @Override
    protected void configNewViewHolder(ViewHolder vh, final FrameLayout laycontent) {
        super.configNewViewHolder(vh, laycontent);
        vh.videoSenseItemLayout = (VideoSenseItemLayout) laycontent.findViewById(R.id.channel_info_video);
        int spacepx = DisplayUtils.dip2px(mContext, 0);
        // A stored width of 0 means it has not been measured yet, so it is read from the display
        // metrics and saved on the application.
        int width = SameApplication.sameApp.getScreenWidth();
        if(width == 0){
            try {
                DisplayMetrics dm = new DisplayMetrics();
                mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
                SameApplication.sameApp.setScreenWidth(dm.widthPixels);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Read again after the possible store. With 0dp spacing the square equals the screen
        // width, or 0 if measuring failed.
        width = SameApplication.sameApp.getScreenWidth() - spacepx;
        ViewGroup.LayoutParams layoutParam = vh.videoSenseItemLayout.getLayoutParams();
        layoutParam.width = width;
        layoutParam.height = width;
    }

    @Override
    protected void updateView(final int position, final ViewHolder vh) {
        // Binds only when holder, data, media and layout are all present; otherwise even the
        // parent's binding is skipped.
        if(vh != null && vh.data != null && vh.data.media != null && vh.videoSenseItemLayout != null) {
        	try{
                String pic = vh.data.media.getVideo().getCover();
                // The cover url is written into the item's data as its photo.
                vh.data.photo = pic;
                String video = vh.data.media.getVideo().getSrc();
                String sticker = vh.data.media.getVideo().getSticker();

                // The cover is requested at the container size set in configNewViewHolder.
                pic = ImageUtils.formateImageUrl(pic, vh.videoSenseItemLayout.getLayoutParams().width, vh.videoSenseItemLayout.getLayoutParams().height);
                vh.videoSenseItemLayout.updateView(new VideoSenseItemLayout.VideoItemInfo (position, video, pic, sticker));
            }catch (Exception e){
                e.printStackTrace();
            }

            super.updateView(position, vh);
        }
    }

    @Override
    protected void deleteSense(ViewHolder vh) {
        if(vh != null && vh.videoSenseItemLayout != null){
            // Playback is stopped before the parent's delete handling runs.
            vh.videoSenseItemLayout.stopVideoIfPlay();
        }
        super.deleteSense(vh);
    }


}
