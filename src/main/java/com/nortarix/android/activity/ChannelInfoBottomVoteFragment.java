/*
 * Builds a vote post for the channel in a custom dialog and queues it as a draft. Each click on
 * the create button inflates a fresh dialog. Its title field and four option fields share one
 * TextWatcher that turns the send label blue once the title and the first two options are filled,
 * and the add-item row reveals options three and four one at a time. A picture request goes
 * through the host ChannelInfoActivity, whose callback onRequestedCameraOrGalleryImage stores the
 * full bitmap as the dialog content view's tag and the crop info in mVoteImageCropInfo. The send
 * handler reads both back, so that tag is state shared between the image callback and sending.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.http.PostDatas;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.InputMethodUtils;

import java.util.ArrayList;
import java.util.List;

public class ChannelInfoBottomVoteFragment extends ChannelInfoBottomAbstractFragment {

    private View mCreateVoteBtn;

    /**
     * The dialog and its content view are replaced on every showCreateVoteSenseDialog call; the
     * content view's tag holds the chosen full bitmap, or null.
     */
    private Dialog mVoteDialog;
    private View mVoteDialogContentView;
    /**
     * A new draft is built on each successful send.
     */
    private PostDatas.SenseDraft mDraftSense;
    /**
     * Holds the crop info of the last picture chosen, or "" when that picture came with empty crop
     * info.
     */
    private String mVoteImageCropInfo;
    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_channel_info_bottom_vote, null);

        mCreateVoteBtn = contentView.findViewById(R.id.create_vote_btn);

        mCreateVoteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				NBSEventTrace.onClickEvent(view);

                showCreateVoteSenseDialog();
            }
        });

        return contentView;
    }

    /**
     * Inflates the vote form, wires the close, send, picture and add-item controls, then shows the
     * dialog.
     */
    private void showCreateVoteSenseDialog(){
        mVoteDialogContentView = getLayoutInflater().inflate(R.layout.layout_create_vote_sense, null);
        mVoteDialog = DialogUtils.createCustomDialog(getActivity(), mVoteDialogContentView);
        // Setting the owner activity lets the close, send and show steps check that the activity
        // is not finishing before they touch the window.
        mVoteDialog.setOwnerActivity(getActivity());

        ImageView removeIv = (ImageView)mVoteDialogContentView.findViewById(R.id.vote_remove_iv);
        removeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				NBSEventTrace.onClickEvent(view);

                // The dialog is dismissed only while it is showing and its owner activity exists
                // and is not finishing.
                if(mVoteDialog != null && mVoteDialog.isShowing()){

                    Activity ownActivity = mVoteDialog.getOwnerActivity();
                    if (ownActivity != null  && !ownActivity.isFinishing()) {
                        mVoteDialog.dismiss();
                    }
                }
            }
        });

        final ScrollView mVoteSv = (ScrollView)mVoteDialogContentView.findViewById(R.id.vote_sv);
        final EditText voteTitle = (EditText)mVoteDialogContentView.findViewById(R.id.vote_summary_et);
        final EditText item1 = (EditText)mVoteDialogContentView.findViewById(R.id.vote_item1_et);
        final EditText item2 = (EditText)mVoteDialogContentView.findViewById(R.id.vote_item2_et);
        final EditText item3 = (EditText)mVoteDialogContentView.findViewById(R.id.vote_item3_et);
        final EditText item4 = (EditText)mVoteDialogContentView.findViewById(R.id.vote_item4_et);
        final TextView sendTv = (TextView)mVoteDialogContentView.findViewById(R.id.vote_send_iv);

        // One watcher serves all five fields. It only recolors the send label and never disables
        // it, so the click handler repeats the same checks.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Only the title and the first two options decide the color. For example, title
                // "Lunch?", item1 "Rice" and item2 empty leave the label grey; options three and
                // four never matter.
                if(voteTitle.getEditableText() != null && !TextUtils.isEmpty(voteTitle.getEditableText().toString()) && item1.getEditableText() != null && !TextUtils.isEmpty(item1.getEditableText().toString()) &&
                        item2.getEditableText() != null && !TextUtils.isEmpty(item2.getEditableText().toString()) ){
                    sendTv.setTextColor(getResources().getColor(R.color.text_blue));
                }else {
                    // This is an opaque grey written directly as an ARGB literal.
                    sendTv.setTextColor(0xffd2d2d2);
                }
            }
        };
        voteTitle.addTextChangedListener(tw);
        item1.addTextChangedListener(tw);
        item2.addTextChangedListener(tw);
        item3.addTextChangedListener(tw);
        item4.addTextChangedListener(tw);
        sendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				NBSEventTrace.onClickEvent(view);

                // The title is checked first, so a missing title shows its toast even when the
                // options are also empty.
                if(voteTitle.getEditableText() == null || TextUtils.isEmpty(voteTitle.getEditableText().toString())){
                    Toast.makeText(getActivity(), R.string.toast_vote_title_empty, Toast.LENGTH_LONG).show();
                }else if(item1.getEditableText() == null || TextUtils.isEmpty(item1.getEditableText().toString()) || item2.getEditableText() == null || TextUtils.isEmpty(item2.getEditableText().toString())) {
                    Toast.makeText(getActivity(), R.string.toast_vote_item_not_enough, Toast.LENGTH_LONG).show();
                }else {
                    mDraftSense = new PostDatas.SenseDraft();
                    mDraftSense.channel_id = mChannelDetail.getId();

                    mDraftSense.txt = voteTitle.getEditableText().toString();
                    mDraftSense.preview_title = mDraftSense.txt;
                    Gson gson = GsonHelper.getGson();

                    // The list always starts with options one and two. Options three and four are
                    // added only when they are visible and non-empty, so a revealed but blank
                    // field is dropped. For example, "A", "B", a visible empty item3 and "D" in
                    // item4 give ["A","B","D"].
                    List<String> choices = new ArrayList<String>();
                    choices.add(item1.getEditableText().toString());
                    choices.add(item2.getEditableText().toString());

                    if( item3.getVisibility() ==  View.VISIBLE &&
                            item3.getEditableText() != null && TextUtils.isEmpty(item3.getEditableText().toString()) == false){
                        choices.add(item3.getEditableText().toString());
                    }
                    if( item4.getVisibility() ==  View.VISIBLE &&
                            item4.getEditableText() != null && TextUtils.isEmpty(item4.getEditableText().toString()) == false){
                        choices.add(item4.getEditableText().toString());
                    }

                    // The choices are stored as a JSON array string, for example ["A","B"].
                    String choicesJson = gson.toJson(choices, new TypeToken<List<String>>() {}.getType());
                    mDraftSense.choices = choicesJson;

                    // The tag is set by the image callback and cleared by the preview's remove
                    // button, so a null tag means the vote has no picture. In that case
                    // mVoteImageCropInfo is not read.
                    if (null != mVoteDialogContentView.getTag()) {
                        Bitmap bm = (Bitmap) mVoteDialogContentView.getTag();

                        mDraftSense.photo_bitmap = bm;
                        mDraftSense.preview_pic_bitmap = bm;
                        // Crop info is attached only when it is non-empty.
                        if( mVoteImageCropInfo != null && !TextUtils.isEmpty(mVoteImageCropInfo) )
                            mDraftSense.photo_cropinfo = mVoteImageCropInfo;
                    }
                    ((ChannelInfoActivity) getActivity()).addTaskToDraftService(PostDatas.createSense(mDraftSense));

                    // The keyboard is hidden for every field, including the hidden ones, before
                    // the dialog is dismissed.
                    if(mVoteDialog != null && mVoteDialog.isShowing()){
                        InputMethodUtils.hideInputMethod(getActivity(), voteTitle);
                        InputMethodUtils.hideInputMethod(getActivity(), item1);
                        InputMethodUtils.hideInputMethod(getActivity(), item2);
                        InputMethodUtils.hideInputMethod(getActivity(), item3);
                        InputMethodUtils.hideInputMethod(getActivity(), item4);
                        Activity ownActivity = mVoteDialog.getOwnerActivity();
                        if (ownActivity != null && !ownActivity.isFinishing()) {
                            mVoteDialog.dismiss();
                        }
                    }
                }
            }
        });

        // Picture selection is delegated to the host activity, and its result comes back through
        // onRequestedCameraOrGalleryImage.
        final ImageView choosePicIv = (ImageView)mVoteDialogContentView.findViewById(R.id.vote_picture_iv);
        choosePicIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
				NBSEventTrace.onClickEvent(view);

                Abstract.ImageRequestOptions options = new Abstract.ImageRequestOptions();
                options.needFullImage = true;
                options.needThumbnail = true;
                ((ChannelInfoActivity) getActivity()).requestCameraOrGalleryImage(options);
            }
        });

        final View addItemRl = mVoteDialogContentView.findViewById(R.id.vote_add_item_rl);
        final TextView addItemTv = (TextView)mVoteDialogContentView.findViewById(R.id.vote_add_item_tv);

        // Each tap reveals the next hidden option, first item3 and then item4. After item4 the
        // label changes and the row is disabled, so a vote never has more than four options.
        addItemRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				NBSEventTrace.onClickEvent(view);

                if(item3 != null && item3.getVisibility() != View.VISIBLE){
                    item3.setVisibility(View.VISIBLE);

                    // Scrolling and focusing are posted with a 10 ms delay instead of running at
                    // once, so they happen after the visibility change has been handled.
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            mVoteSv.fullScroll(ScrollView.FOCUS_DOWN);
                            item3.requestFocus();
                        }
                    }, 10L);

                }else if(item4 != null && item4.getVisibility() != View.VISIBLE){
                    item4.setVisibility(View.VISIBLE);

                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            mVoteSv.fullScroll(ScrollView.FOCUS_DOWN);
                            item4.requestFocus();
                        }
                    }, 10L);
                    // This runs only on the tap that reveals item4, which closes the add-item row
                    // for good.
                    addItemTv.setText(R.string.tv_vote_add_item_limit);
                    addItemRl.setEnabled(false);
                    addItemRl.setClickable(false);
                }

            }
        });

        // The dialog is shown only if its owner activity exists and is not finishing.
        if (mVoteDialog.getOwnerActivity() != null && !mVoteDialog.getOwnerActivity().isFinishing()) {
            mVoteDialog.show();
        }
    }

    /**
     * Swaps the picture button for a preview that shows the thumbnail and keeps the full bitmap as
     * the content view's tag for the send handler. The preview's remove button restores the
     * picture button and clears the tag. It relies on mVoteDialogContentView set by
     * showCreateVoteSenseDialog.
     */
    @Override
    public void onRequestedCameraOrGalleryImage(String fullImagePath, String cropInfo, Bitmap fullBitmap, Bitmap thumbnailBitmap, Abstract.ImageRequestOptions options) {
        final ImageView voteImageIv = (ImageView)mVoteDialogContentView.findViewById(R.id.vote_picture_iv);
        voteImageIv.setVisibility(View.GONE);
        final View votePreviewRl = mVoteDialogContentView.findViewById(R.id.vote_media_preview_rl);
        votePreviewRl.setVisibility(View.VISIBLE);
        final ImageView imagePreviewIv = (ImageView)mVoteDialogContentView.findViewById(R.id.vote_media_icon_iv);
        imagePreviewIv.setImageBitmap(thumbnailBitmap);
        final ImageView removeIv = (ImageView)mVoteDialogContentView.findViewById(R.id.vote_media_cancel_preview_iv);
        removeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				NBSEventTrace.onClickEvent(view);

                votePreviewRl.setVisibility(View.GONE);
                voteImageIv.setVisibility(View.VISIBLE);
                mVoteDialogContentView.setTag(null);
            }
        });

        // The full bitmap, not the thumbnail, is what the send handler attaches to the draft.
        mVoteDialogContentView.setTag(fullBitmap);

        // Empty crop info is stored as "", which the send handler treats as "no crop info".
        if(!TextUtils.isEmpty(cropInfo.toString()))
            mVoteImageCropInfo = cropInfo.toString();
        else
            mVoteImageCropInfo = "";
    }
}
