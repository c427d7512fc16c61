/*
 * Keeps an outgoing picture row's send overlay in step with the per-sequence progress map in
 * ChatMsgViewAdapter. handleItem stores the message, binds the picture through ChatImageViewHolder
 * with a load listener, then looks up the progress text, bar and image views. When loading
 * completes while the message is still sending, the picture is tinted gray and
 * notifyProgressChanged starts a Handler loop that rereads the map. Attaching and detaching the
 * row view restart or drop that loop, and setProgressVisibility(INVISIBLE) hides the overlay,
 * clears the view's filter and discards the Handler.
 */
package com.nortarix.android.viewholder.chat;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nortarix.android.R;
import com.nortarix.android.adapter.ChatMsgViewAdapter;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.widget.imageview.UILImageView;

/**
 * Outgoing picture row that overlays a percentage and a progress bar while status is MSG_SENDING, refreshing
 * every TIEM_UPDATE_PROGRESS ms.
 */
public class ChatRightImageViewHolder extends ChatImageViewHolder {

	private static final String TAG=ChatRightImageViewHolder.class.getSimpleName();
	
	private static final int mLayoutId=R.layout.chatting_item_msg_pic_right;
	
	/**
	 * The load listener reads this field rather than its argument, so a load that finishes after a
	 * rebind checks the newer message.
	 */
	private ChatMessage mEntity = null;
	
	public ChatRightImageViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
		// On reattach, polling restarts only if a Handler already exists and no tick is queued; on
		// detach, queued ticks are removed so an off-screen row stops updating.
		convertView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				if(mHandler != null && !mHandler.hasMessages(MSG_PROGRESS_CHANGED)){
					notifyProgressChanged();
				}
			}
			@Override
			public void onViewDetachedFromWindow(View v) {
				if(mHandler != null){
					mHandler.removeMessages(MSG_PROGRESS_CHANGED);
				}
			}
		});
	}
	
	public static int getLayoutId() {
		return R.layout.chatting_item_msg_pic_right;
	}
	
	private TextView mSendProgress = null;
	private ProgressBar mProgressBar = null;
	/**
	 * Created lazily by notifyProgressChanged and set to null by setProgressVisibility(INVISIBLE);
	 * detaching only removes its queued ticks and keeps it for reattach.
	 */
	private Handler mHandler = null;
	private UILImageView mImageView = null;
	private static final int MSG_PROGRESS_CHANGED = 1;
	/**
	 * Delay in ms between progress reads; at 80 ms the label refreshes about 12 times a second.
	 */
	private static int TIEM_UPDATE_PROGRESS = 80; //发送消息图片进度更新
	
	
	@Override
	public synchronized BaseChatViewHolder handleItem(int position,
			ChatMessage entity) {
		// Set before the parent bind so that a listener call made during that bind already sees
		// this message.
		mEntity = entity;
		super.handleItem(position, entity,new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
				
			}
			@Override
			public void onLoadingFailed(String arg0, View arg1,
					FailReason arg2) {
			}
			@Override
			public synchronized void onLoadingComplete(String arg0, View arg1, Bitmap loadedImage) {
				LogUtils.d(TAG, "onLoadingComplete");
				// Only a message still sending (status MSG_SENDING) gets the tint and overlay; mImageView is
				// null until the first bind has looked it up.
				if(mEntity!=null&&ChatMessage.MSG_SENDING==mEntity.status&&mImageView != null){
					LogUtils.d(TAG, "onLoadingComplete: ChatMessage.MSG_SENDING == mEntity.status");
					setProgressVisibility(View.VISIBLE);
					// Multiplies the loaded drawable by gray while the message is sending.
					Drawable drawable = mImageView.getDrawable();
					drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
					mImageView.setImageDrawable(drawable);
					LinearLayout container = (LinearLayout) ChatRightImageViewHolder.this.getView(R.id.sending_progress_container);
					int left = (loadedImage.getWidth() - container.getMeasuredWidth() + container.getPaddingRight())/2;
					notifyProgressChanged();
				}
				
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
				
			}
		});
		// Views are looked up after the parent bind; anything other than MSG_SENDING hides the
		// overlay and stops polling.
		if(entity!=null){
			mEntity = entity;
			mSendProgress = (TextView) getView(R.id.sending_progress);
			mProgressBar = (ProgressBar) getView(R.id.sending_bar);
			mImageView = (UILImageView) getView(R.id.tv_chatcontent);
			if(mEntity==null || ChatMessage.MSG_SENDING != mEntity.status){
				setProgressVisibility(View.INVISIBLE);
			}else{
				LogUtils.d(TAG, "handleItem: ChatMessage.MSG_SENDING == mEntity.status)");
			}
			
		}
		return this;
	}
	
	
	/**
	 * The load listener starts this loop and the attach listener restarts it; each call made while
	 * sending queues exactly one delayed tick.
	 */
	public  void notifyProgressChanged() {
		// Reschedules itself while status stays MSG_SENDING; once it changes, the overlay is hidden and the
		// loop ends.
		if(mEntity!=null&&ChatMessage.MSG_SENDING==mEntity.status){
			String msgSeq = mEntity.seq;
			int progress = -1;
			// A missing seq entry leaves -1, and any negative value is raised to 0, so the label
			// reads 0% until the map has a real value.
			if(ChatMsgViewAdapter.getChatProgress().containsKey(msgSeq)){
				progress = ChatMsgViewAdapter.getChatProgress().get(msgSeq);
			}
			if(progress < 0){
				progress = 0;
			}
			LogUtils.d(TAG, "setText:"+progress); 
			mSendProgress.setText(progress + "%");
			
			if(mHandler == null){
				// A Handler built without a Looper argument uses the looper of the thread that
				// creates it, so ticks run on that same thread.
				mHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case MSG_PROGRESS_CHANGED:
							notifyProgressChanged();
							break;

						default:
							break;
						}
						super.handleMessage(msg);
					};
				};
			}
			// handleMessage calls back into this method, which queues the next tick, giving one
			// read every TIEM_UPDATE_PROGRESS ms while sending.
			mHandler.sendEmptyMessageDelayed(MSG_PROGRESS_CHANGED, TIEM_UPDATE_PROGRESS);
		}else{
			setProgressVisibility(View.INVISIBLE);
		}

	}


	private void setProgressVisibility(int visibility) {
		if(mSendProgress != null)
			mSendProgress.setVisibility(visibility);
		if(mProgressBar != null){
			mProgressBar.setVisibility(visibility);
		}
		// Only hiding triggers cleanup; passing VISIBLE leaves the filter and the Handler
		// untouched.
		if(visibility == View.INVISIBLE){
			if(mImageView != null){
				mImageView.clearColorFilter();
			}
			if(mHandler != null){
				mHandler.removeMessages(MSG_PROGRESS_CHANGED);
				// Nulling the Handler means the next sending bind creates a fresh one.
				mHandler = null;
			}
		}
	}
}
