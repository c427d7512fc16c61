/*
 * Lets a logged-in user start a sticker post for the current channel and queue it as a draft. The
 * create button opens a two-choice dialog. A camera or gallery image comes back through
 * onRequestedCameraOrGalleryImage, and a network image comes back through onActivityResult under
 * REQUEST_CODE_NETWORK_STICKER. Both paths, and a ResendStickerSenseEvent posted on the EventBus,
 * open StickerCreateActivity under REQUEST_CODE_STICKER. That editor's result is turned into a
 * SenseDraft and handed to the hosting ChannelInfoActivity's draft service. Events reach this
 * fragment only between onStart and onStop, while it is registered.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.PostDatas;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.NotLoginUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

public class ChannelInfoBottomStickerFragment extends ChannelInfoBottomAbstractFragment {

    /**
     * The two request codes must differ so onActivityResult can tell the sticker editor's result
     * apart from the network picker's.
     */
    public static final int REQUEST_CODE_STICKER = 6;
    public static final int REQUEST_CODE_NETWORK_STICKER = 7;

    private View mCreateStickerBtn;

    /**
     * Carries a sticker image URL; receiving it reopens the sticker editor with that URL, the same
     * way a network pick does.
     */
    public static class ResendStickerSenseEvent {
        public String url = null;

        public ResendStickerSenseEvent(String url) {
            this.url = url;
        }
    }

    /**
     * EventBus finds this handler by its method name and runs it on the main thread, only while
     * the fragment is registered. The editor's answer arrives in onActivityResult under
     * REQUEST_CODE_STICKER.
     */
    public void onEventMainThread(final ResendStickerSenseEvent e) {
        Intent intent = new Intent(getActivity(), StickerCreateActivity.class);
        intent.putExtra("sticker_url", e.url);
        // The inherited channel id is sent as a String, built by concatenating it with an empty
        // string.
        intent.putExtra("channel_id", "" + mChannelDetail.getId());

        startActivityForResult(intent, REQUEST_CODE_STICKER);
    }

    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_channel_info_bottom_sticker, null);

        mCreateStickerBtn = contentView.findViewById(R.id.create_sticker_btn);

        mCreateStickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				NBSEventTrace.onClickEvent(view);

                // The choose-image dialog opens only when gotoRegister returns true.
                boolean isLogin = NotLoginUtils.gotoRegister(getActivity());
                if(isLogin){
                    showChooseStickerImageDialog();
                }
            }
        });

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the pair balanced, so events posted
        // while the fragment is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The first button asks the host activity for a camera or gallery image with both the full
     * image and a thumbnail, and the answer arrives in onRequestedCameraOrGalleryImage. The second
     * button opens the network sticker picker for this channel.
     */
    private void showChooseStickerImageDialog(){
        DialogUtils.showDialog(getActivity(), getString(R.string.tv_send_pic), null, new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {
            @Override
            public String getTitle() {
                return "选择图片";
            }

            @Override
            public void onClick(Dialog dialog) {
                Abstract.ImageRequestOptions options = new Abstract.ImageRequestOptions();
                options.needFullImage = true;
                options.needThumbnail = true;

                ((ChannelInfoActivity) getActivity()).requestCameraOrGalleryImage(options);
            }
        }, new DialogUtils.DialogButton() {
            @Override
            public String getTitle() {
                return getString(R.string.tv_choose_network_img);
            }

            @Override
            public void onClick(Dialog dialog) {
                Intent intent = new Intent(getActivity(), ChooseNetworkStickerActivity.class);
                intent.putExtra("channel_id", "" + mChannelDetail.getId());
                startActivityForResult(intent, REQUEST_CODE_NETWORK_STICKER);
            }
        }});
    }

    @Override
    public void onRequestedCameraOrGalleryImage(String fullImagePath, String cropInfo, Bitmap fullBitmap, Bitmap thumbnailBitmap, Abstract.ImageRequestOptions options) {

        Uri bmUri = Uri.fromFile( new File(fullImagePath) );

        Intent intent = new Intent(getActivity(), StickerCreateActivity.class);
        intent.putExtra("sticker", bmUri.toString());
        intent.putExtra("channel_id", "" + mChannelDetail.getId());
        intent.putExtra("cropInfo", cropInfo.toString());

        startActivityForResult(intent, REQUEST_CODE_STICKER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any code other than RESULT_OK, such as a cancelled editor or picker, are
        // ignored.
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == REQUEST_CODE_STICKER) {
                // The editor returns cache keys or a URL for the images, plus the caption text, a
                // recorded audio path and the crop info.
                String bitmapKey = data.getStringExtra("bitmap");
                String thumbKey = data.getStringExtra("thumb");
                String txt = data.getStringExtra("txt");
                String amrPath = data.getStringExtra("amr_path");
                String cropInfo = data.getStringExtra("crop_info");

                PostDatas.SenseDraft mDraftSense = new PostDatas.SenseDraft();
                mDraftSense.channel_id = mChannelDetail.getId();
                mDraftSense.preview_title = txt;

                mDraftSense.sticker = new PostDatas.StickerDraft();
                mDraftSense.sticker.audio_path = amrPath;
                mDraftSense.sticker.text = txt;
                // A "bitmapcache:" prefix marks a key into the Volley bitmap cache, and the bitmap
                // is fetched from the cache now. Any other value is kept unchanged as photo_url.
                if( bitmapKey.startsWith("bitmapcache:")) {
                    mDraftSense.sticker.photo_bitmap = VolleyTool.getInstance(getActivity() ).getBitmapCache().getBitmap(bitmapKey);
                } else {
                    mDraftSense.sticker.photo_url = bitmapKey;
                }
                // The thumbnail key is always looked up in the cache, and the result is reused as
                // the draft's preview picture.
                mDraftSense.sticker.thumb_bitmap = VolleyTool.getInstance(getActivity() ).getBitmapCache().getBitmap(thumbKey);

                mDraftSense.preview_pic_bitmap = mDraftSense.sticker.thumb_bitmap;
                mDraftSense.sticker.author_id = LocalUserInfoUtils.getSharedInstance().getUserId();
                mDraftSense.sticker.photo_cropinfo = cropInfo;

                // The finished draft is wrapped by createSense and queued on the host activity.
                getChannelInfoActivity().addTaskToDraftService(PostDatas.createSense(mDraftSense));
            } else if(requestCode == REQUEST_CODE_NETWORK_STICKER) {
                // A network pick does not create a draft directly. It opens the editor with the
                // chosen URL, and the editor's result then comes back under REQUEST_CODE_STICKER.
                String stickerUrl = data.getStringExtra("sticker_url");

                Intent intent = new Intent(getActivity(), StickerCreateActivity.class);
                intent.putExtra("sticker_url", stickerUrl);
                intent.putExtra("channel_id", "" + mChannelDetail.getId());

                startActivityForResult(intent, REQUEST_CODE_STICKER);
            }
        }
    }
}
