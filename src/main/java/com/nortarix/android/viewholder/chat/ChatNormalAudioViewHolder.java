/*
 * Binds a voice message row on top of the parent binding. An optional image, keyed by the
 * message's UIL key, is shown with overlay text and opens a full-screen viewer on tap. A long
 * press opens the sticker action dialog. The duration label shows either the message text or a
 * seconds value clamped to 1–10, taken from the audio URL or from the media duration.
 */
package com.nortarix.android.viewholder.chat;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.activity.ImageViewActivity;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.imageview.TextImageView;

public class ChatNormalAudioViewHolder extends ChatAudioViewHolder {
	
	public ChatNormalAudioViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
	}

	@Override
	public BaseChatViewHolder handleItem(int position, final ChatMessage entity) {
		super.handleItem(position, entity);
		TextImageView stickerNiv=(TextImageView)getView(R.id.chat_msg_fiv);
		TextView stickerDurTv=(TextView) getView(R.id.audio_duration_tv);
		ImageView stickerMicIv=(ImageView) getView(R.id.audio_mic_iv);
		final String UILKey=entity.getUILKey();
		if(StringUtils.isNotEmpty(UILKey)){
			// op 3 shows the image without overlay text; the same op also forces the seconds
			// branch further down.
			if (entity.op == 3) {
				stickerNiv.setMessage(null);
			}else{
				stickerNiv.setMessage(entity.media.getTxt());
			}
			stickerNiv.displayImage(UILKey,mDisplayImageOptions,null);
			stickerNiv.setVisibility(View.VISIBLE);
			stickerNiv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					Intent i=new Intent(mContext, ImageViewActivity.class);
					// The full-screen viewer receives the same UIL key under "uil_key".
					i.putExtra("uil_key", UILKey);
					mContext.startActivity(i);
					
				}
			});
		}else{
			stickerNiv.setVisibility(View.GONE);
		}
		// The long-click listener is set even when the image is hidden, and it disables the list
		// view mode only when the context is a ChatMsgActivity.
		stickerNiv.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				boolean isMySelf=mLocalUserId == entity.fuid;
				
				showStickerActionDialog(entity,false,isMySelf);
				if (mContext instanceof ChatMsgActivity) {
					mContext.setListViewModeDisabled();
				}
				return true;
			}
		});
		// Text replaces the duration only when op is not 3, the text is non-empty and there is no
		// image; in every other case the big mic icon and a seconds value are used.
		if(entity.op != 3 && !TextUtils.isEmpty(entity.media.getTxt()) && TextUtils.isEmpty(UILKey)){
			stickerDurTv.setText(entity.media.getTxt());
			stickerMicIv.setImageResource(mLocalUserId == entity.fuid?R.drawable.mic_blue_little:R.drawable.mic_gray_little);
		}else{
			stickerMicIv.setImageResource(mLocalUserId == entity.fuid?R.drawable.mic_blue_big:R.drawable.mic_gray_big);
			String audioUrl = entity.media.getAudio();
			String audioSec="1";
			if(!TextUtils.isEmpty(audioUrl)){
				// Seconds are the text between the first "_s" and the last underscore: for
				// "a_s7_x.amr", startPos is 1 and endPos is 4, giving "7". If either marker is
				// missing or they overlap, "1" stays.
				int startPos = audioUrl.indexOf("_s", 0);  
				int endPos = audioUrl.lastIndexOf('_');
				if (startPos!= -1 && endPos != -1 && endPos >= startPos + 2) {
					audioSec = audioUrl.substring(startPos+2, endPos);  
				}
			}else if(!TextUtils.isEmpty(entity.media.getDuration())){
				audioSec=entity.media.getDuration();
			}
			
			// Clamping: 0 or a negative value becomes 1, 15 becomes 10, and non-numeric text,
			// including an empty substring, falls back to 1.
			try {
				if(Integer.parseInt(audioSec)<=0){
					audioSec="1";
				}else if(Integer.parseInt(audioSec)>10){
					audioSec="10";
				}
			} catch (Exception e) {
				audioSec="1";
				e.printStackTrace();
			}
			// A single digit is zero-padded, so 7 displays as 07' while 10 stays 10'.
			if(audioSec.length()==1){
				audioSec=0+audioSec;
			}
			stickerDurTv.setText(audioSec+"'");
		}
		return this;
	}
	
	
}
