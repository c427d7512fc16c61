/*
 * First step of channel creation: the user taps one of five category images and sees a confirm
 * dialog with a title and prompt for that category. On confirm, the choice moves on through the
 * host CreateNewChannelActivity. The channel name comes from the fragment arguments, and the
 * category is held in mCate between the tap and the confirm callback. Card channels go to the
 * card-mode step and every other category to channel creation, with channel_name and cate carried
 * in the Bundle.
 */
package com.nortarix.android.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.constants.ChannelCateConstants;
import com.nortarix.android.utils.DialogUtils;

public class ChooseNewChannelTypeFragment extends BaseFragment implements
		View.OnClickListener{
	/**
	 * Read from the arguments only; it stays null if no arguments were given.
	 */
	private String mChannelName;
	/**
	 * Set by the last category tap; an unmatched view id leaves the previous value in place.
	 */
	private String mCate;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_choose_new_channel_type,
				container, false);
		if (getArguments() != null) {
			mChannelName = getArguments().getString("channel_name");
		}
		initUI(v);
		return v;
	}
	
	private void initUI(View v) {
		v.findViewById(R.id.choose_new_channel_cate_card_iv).setOnClickListener(this);
		v.findViewById(R.id.choose_new_channel_cate_word_iv).setOnClickListener(this);
		v.findViewById(R.id.choose_new_channel_cate_picture_iv).setOnClickListener(this);
		v.findViewById(R.id.choose_new_channel_cate_music_iv).setOnClickListener(this);
		v.findViewById(R.id.choose_new_channel_cate_movie_iv).setOnClickListener(this);
	}

    @Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		// Each case only records the category, and the dialog text below is chosen from mCate
		// afterwards. A new category therefore needs a case here and a branch in both chains
		// below.
		switch (v.getId()) {
		case R.id.choose_new_channel_cate_card_iv:
			mCate = ChannelCateConstants.CHANNEL_TYPE_CARD;
			break;
		case R.id.choose_new_channel_cate_word_iv:
			mCate = ChannelCateConstants.CHANNEL_TYPE_WORD;
			break;
		case R.id.choose_new_channel_cate_picture_iv:
			mCate = ChannelCateConstants.CHANNEL_TYPE_PIC;
			break;
		case R.id.choose_new_channel_cate_music_iv:
			mCate = ChannelCateConstants.CHANNEL_TYPE_MUSIC;
			break;
		case R.id.choose_new_channel_cate_movie_iv:
			mCate = ChannelCateConstants.CHANNEL_TYPE_MOVIE;
			break;
		default:
			break;
		}
        // Both strings stay empty if mCate matches none of the five constants, for example before
        // any matching tap.
        String dialogContent = "";
        if (ChannelCateConstants.CHANNEL_TYPE_WORD.equals(mCate)) {
            dialogContent = getString(R.string.tv_create_txt_channel_prompt);
        } else if (ChannelCateConstants.CHANNEL_TYPE_PIC.equals(mCate)) {
            dialogContent = getString(R.string.tv_create_picture_channel_prompt);
        } else if (ChannelCateConstants.CHANNEL_TYPE_MUSIC.equals(mCate)) {
            dialogContent = getString(R.string.tv_create_music_channel_prompt);
        } else if (ChannelCateConstants.CHANNEL_TYPE_MOVIE.equals(mCate)) {
            dialogContent = getString(R.string.tv_create_movie_channel_prompt);
        } else if (ChannelCateConstants.CHANNEL_TYPE_CARD.equals(mCate)) {
            dialogContent = getString(R.string.tv_create_card_channel_prompt);
        }

        String dialogTitle= "";
        if (ChannelCateConstants.CHANNEL_TYPE_WORD.equals(mCate)) {
            dialogTitle = getString(R.string.tv_create_txt_channel_title);
        } else if (ChannelCateConstants.CHANNEL_TYPE_PIC.equals(mCate)) {
            dialogTitle = getString(R.string.tv_create_picture_channel_title);
        } else if (ChannelCateConstants.CHANNEL_TYPE_MUSIC.equals(mCate)) {
            dialogTitle = getString(R.string.tv_create_music_channel_title);
        } else if (ChannelCateConstants.CHANNEL_TYPE_MOVIE.equals(mCate)) {
            dialogTitle = getString(R.string.tv_create_movie_channel_title);
        } else if (ChannelCateConstants.CHANNEL_TYPE_CARD.equals(mCate)) {
            dialogTitle = getString(R.string.tv_create_card_channel_title);
        }
        // The button array holds the confirm button and a null second entry. Confirming runs
        // doTransaction, which reads mCate at that moment, not at the time of the tap.
        DialogUtils.showDialog(getActivity(),
                dialogTitle,
                dialogContent,
                new DialogUtils.DialogButton[]{
				new DialogUtils.DialogButton(){

					@Override
					public String getTitle() {
						return getString(R.string.tv_create_channel_confirm);
					}

					@Override
					public void onClick(Dialog dialog) {
                        doTransaction();
					}
				}, null});
	}

    private void doTransaction() {
        // Fills the arguments Bundle in place when present, otherwise a fresh one. The host must
        // be CreateNewChannelActivity or the cast throws ClassCastException.
        Bundle data = getArguments();
        if (data == null) {
            data = new Bundle();
        }
        data.putString("channel_name", mChannelName);
        data.putString("cate", mCate);
        // card channels go to the mode picker first, others straight to channel info
        ((CreateNewChannelActivity)getActivity()).doTransaction(ChannelCateConstants.CHANNEL_TYPE_CARD.equals(mCate)?
                        CreateNewChannelActivity.STATE_CHOOSE_CARD_MODE
                        : CreateNewChannelActivity.STATE_CREATE_NEW_CHANNEL,
                data);
    }

}
