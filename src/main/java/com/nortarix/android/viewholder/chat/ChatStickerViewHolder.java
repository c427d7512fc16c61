/*
 * Renders sticker chat messages and drives the long-press action menu for them. handleItem picks
 * one of two layouts by the sticker's group. Group 0 fits its bubble size into a 220 dp box and
 * opens the action dialog on long press; other groups use the bubble size as given.
 * showStickerActionDialog builds a fresh dialog on each call and stores it in mStickerDialog,
 * which every row's click handler reads so it can dismiss it while the owner activity is alive.
 * Collecting and sharing go through processStickerImage, which loads a square bitmap by
 * image-loader key. HTTP calls then follow, and when they succeed the user's collected stickers
 * are refreshed.
 */
package com.nortarix.android.viewholder.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ChatMsgSticker;
import com.nortarix.android.bean.UploadResultDto;
import com.nortarix.android.cache.ShareData;
import com.nortarix.android.constants.VoiceModeConstants;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.http.SameFileRequest;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.CollectStickerProtocolNew;
import com.nortarix.android.service.socket.ChatServiceController;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.UILUtils;
import com.nortarix.android.utils.WeixinShareUtil;
import com.nortarix.android.widget.imageview.UILImageView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ChatStickerViewHolder extends BaseChatViewHolder {

    private static final String TAG = ChatStickerViewHolder.class.getSimpleName();
    
    private View mStickerContentView;
    private Dialog mStickerDialog;
    /**
     * Holds the key_voice_mode value that the voice-mode row of the action dialog reads and
     * writes. It is set in initParams during construction.
     */
    private SharedPreferences mSharedPrefs;
    private TextView voiceModeTv;
    /**
     * Static, so the instance fetched in initParams is shared by every holder, and each new holder
     * reassigns it.
     */
    private static MediaPlayWorker mAudioWorker;
    private static HashMap<String, SameFileRequest> mAudioTasks = new HashMap<>();
    private ByteArrayOutputStream mBos;
    private int STICKER_AUDIO_IMAGEVIEW_WIDTH = 210;
    private int STICKER_AUDIO_IMAGEVIEW_HEIGHT = 215;
    /**
     * Side in dp of the square bitmap that is loaded and uploaded when a sticker with no positive
     * id is collected.
     */
    public static final int STICKER_THUMB_WIDTH = 210;
    /**
     * Side in dp of the box a group-0 sticker is fitted into, and of the square bitmap shared to
     * Weixin.
     */
    public static final int IMAGE_WIDTH = 220;
    public static final int IMAGE_WIDTH_OTHER = 60;
    /**
     * Read once when the holder is built. The long-press handler compares it with the sender id
     * entity.fuid.
     */
    protected long mLocalUserId = LocalUserInfoUtils.getSharedInstance().getUserId();

    public ChatStickerViewHolder(ChatViewHolderFactory factory, int type, View convertView) {
        super(factory, type, convertView);
        // Must run in the constructor, because showStickerActionDialog reads mSharedPrefs without
        // a null check.
        initParams();
    }

    /**
     * Binds one sticker message. A null sticker leaves isNoSame false and drops into the second
     * branch, which checks for null again and then draws nothing. That is why the first branch can
     * use sticker without a check.
     */
    @Override
    public BaseChatViewHolder handleItem(int position, final ChatMessage entity) {
        super.handleItem(position, entity);
        final ChatMsgSticker sticker = entity.media.getSticker();

        boolean isNoSame = false;
        if (sticker != null) {
            isNoSame = sticker.getGroup() == 0;
        }
        if (isNoSame) {
            final UILImageView stickerRcdtniv = (UILImageView) getView(R.id.chat_msg_fiv);
            stickerRcdtniv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean isMySelf = mLocalUserId == entity.fuid;
                    showStickerActionDialog(entity, true, isMySelf);
                    return true;
                }
            });
            String stickerUrl = sticker.getThumb();
            String bubbleSize = entity.media.getSticker().getBubble_size();
            // bubble_size is "width_height" in dp. Each part goes through Integer.valueOf, so a
            // non-numeric part throws NumberFormatException, and fewer than two parts leave the
            // view size and URL unchanged. For example, "300_150" is passed with the 220 by 220
            // box to ImageUtils.scaleToSize, and the fitted width and height are converted to
            // pixels.
            if (!TextUtils.isEmpty(bubbleSize)) {
                String[] bubbleSizeList = bubbleSize.split("_");
                if (bubbleSizeList.length >= 2) {
                    Rect originalSize = new Rect(0, 0,
                            Integer.valueOf(bubbleSizeList[0]),
                            Integer.valueOf(bubbleSizeList[1]));
                    Rect fitSize = ImageUtils.scaleToSize(originalSize, new Rect(0, 0, IMAGE_WIDTH, IMAGE_WIDTH));
                    ViewGroup.LayoutParams picLayoutParams = stickerRcdtniv.getLayoutParams();
                    picLayoutParams.width = DisplayUtils.dip2px(mContext, fitSize.width());
                    picLayoutParams.height = DisplayUtils.dip2px(mContext, fitSize.height());
                    stickerRcdtniv.setLayoutParams(picLayoutParams);
                    // The thumbnail URL is rebuilt by ImageUtils.formateImageUrl with the same
                    // pixel width and height that were just set on the view.
                    stickerUrl = ImageUtils.formateImageUrl(stickerUrl,
                            DisplayUtils.dip2px(mContext, fitSize.width()),
                            DisplayUtils.dip2px(mContext, fitSize.height()));
                }
            }
            stickerRcdtniv.displayImage(stickerUrl, mDisplayImageOptions, null);
        } else {
            // Reached for a non-zero group or a null sticker. No long-press listener is set on
            // this path, and the view is made visible even when there is nothing to draw.
            UILImageView stickerCbIv = (UILImageView) getView(R.id.tv_chatcontent);
            stickerCbIv.setVisibility(View.VISIBLE);
            if (entity.media.getSticker() != null) {
                String stickerUrl = entity.media.getSticker().getThumb();
                // Falls back to the full photo when the thumb is empty. If that is null too, no
                // image is requested.
                if (TextUtils.isEmpty(stickerUrl)) {
                    stickerUrl = entity.media.getSticker().getPhoto();
                }
                String bubbleSize = entity.media.getSticker().getBubble_size();
                // The cast requires the view's parent to be a LinearLayout; any other parent makes
                // it throw ClassCastException.
                LinearLayout.LayoutParams picLayoutParams = (LinearLayout.LayoutParams) stickerCbIv.getLayoutParams();
                if (!TextUtils.isEmpty(bubbleSize)) {
                    String[] bubbleSizeList = bubbleSize.split("_");
                    // Unlike the group-0 path, the size is not fitted to a box: "120_80" becomes
                    // 120 by 80 dp, converted to pixels.
                    if (bubbleSizeList.length >= 2) {
                        picLayoutParams.width = DisplayUtils.dip2px(mContext,
                                Integer.valueOf(bubbleSizeList[0]));
                        picLayoutParams.height = DisplayUtils.dip2px(mContext,
                                Integer.valueOf(bubbleSizeList[1]));
                        stickerCbIv.setLayoutParams(picLayoutParams);
                    }
                }
                // The 10 dp bottom margin is set on the same params object whether or not a bubble
                // size was applied.
                picLayoutParams.setMargins(0, 0, 0, DisplayUtils.dip2px(mContext, 10.0f));
                if (stickerUrl != null) {
                    // This path uses formateImageUrlWithConfigHost instead of the size-aware
                    // formateImageUrl.
                    stickerCbIv.displayImage(
                            ImageUtils.formateImageUrlWithConfigHost(stickerUrl), mDisplayImageOptions, null);
                }
            }
        }
    	return this;
    }
    
    private void initParams() {
        mSharedPrefs = PreferencesUtils.getPrefs(mContext);
        mAudioWorker = MediaPlayWorker.getInstance();
    }
    
    /**
     * Inflates a new view and dialog on every call and overwrites both fields. The click handlers
     * below read mStickerDialog when they fire, so they act on whichever dialog was built last.
     */
    protected void showStickerActionDialog(final ChatMessage entity, boolean onlySticker, boolean isMySelf) {
        mStickerContentView = LayoutInflater.from(mContext)
                .inflate(R.layout.dialog_chat_sticker_action, null);
        mStickerDialog = DialogUtils.createCustomDialog(mContext,
                mStickerContentView);
        // Setting the owner activity lets each handler, and the final show, check that the
        // activity is still alive.
        mStickerDialog.setOwnerActivity(mContext);
        // The report row appears only for messages that isMyselfChatMsg() says are not the local
        // user's. Reporting is delegated to the activity only when the context is a
        // ChatMsgActivity.
        if (!isMyselfChatMsg()) {
            View reportRl = mStickerContentView.findViewById(R.id.dialog_report_rl);
            reportRl.setVisibility(View.VISIBLE);
            reportRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSEventTrace.onClickEvent(view);
                    // Dismisses only while the owner activity exists and is not finishing. Every
                    // handler in this dialog starts with this same check.
                    Activity ownActivity = mStickerDialog.getOwnerActivity();
                    if (ownActivity != null && !ownActivity.isFinishing()) {
                        mStickerDialog.dismiss();
                    }
                    if (mContext instanceof ChatMsgActivity) {
                        mContext.showReportDialog();
                    }
                }
            });
        }
        // The copy row and its divider depend on the message text; with no text, both are hidden.
        if (!TextUtils.isEmpty(entity.media.getTxt())) {
            mStickerContentView.findViewById(R.id.dialog_copy_txt).setVisibility(View.VISIBLE);
        } else {
            mStickerContentView.findViewById(R.id.dialog_copy_txt).setVisibility(View.GONE);
            mStickerContentView.findViewById(R.id.line_copy_txt).setVisibility(View.GONE);
        }
        if (onlySticker) {
            mStickerContentView.findViewById(R.id.dialog_sticker_valid).setVisibility(View.GONE);
            mStickerContentView.findViewById(R.id.line_sticker_valid).setVisibility(View.GONE);
        }
        // The sticker-valid and voice-mode rows and their dividers end up hidden on every call.
        mStickerContentView.findViewById(R.id.dialog_sticker_valid).setVisibility(View.GONE);
        mStickerContentView.findViewById(R.id.line_sticker_valid).setVisibility(View.GONE);
        mStickerContentView.findViewById(R.id.dialog_voice_mode).setVisibility(View.GONE);
        mStickerContentView.findViewById(R.id.line_voice_mode).setVisibility(View.GONE);
        
        mStickerContentView.findViewById(R.id.dialog_copy_txt)
        		.setOnClickListener(new View.OnClickListener() {
			
            	@Override
            	public void onClick(View view) {
                    NBSEventTrace.onClickEvent(view);
                    Activity ownActivity = mStickerDialog.getOwnerActivity();
                    if (ownActivity != null && !ownActivity.isFinishing()) {
                        mStickerDialog.dismiss();
                    }
                    // Copies the whole message text to the clipboard and confirms with a long
                    // toast.
                    ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    cmb.setText(entity.media.getTxt());
                    Toast.makeText(mContext, R.string.copy_txt_success, Toast.LENGTH_LONG).show();
                }
            });
        mStickerContentView.findViewById(R.id.dialog_sticker_valid)
        		.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View view) {
                    	NBSEventTrace.onClickEvent(view);
                    	Activity ownActivity = mStickerDialog.getOwnerActivity();
                    	if (ownActivity != null && !ownActivity.isFinishing()) {
                        	mStickerDialog.dismiss();
                    }
                    
                    // Sets op to 3 and saves the message, redraws the list from the adapter, and
                    // then passes the message's seq to ChatServiceController.sendMessage with
                    // false.
                    entity.op = 3;
                    entity.save();
                    getHolderFactory().getAdapter().notifyDataSetChanged();
                    ChatServiceController.sendMessage(entity.seq, false);
                }
            });
        // Defaults to NORMAL_MODE when the key is absent. Values other than CALL_MODE and
        // NORMAL_MODE leave the label from the layout, and tapping that label changes nothing.
        int voiceModeValue = mSharedPrefs.getInt("key_voice_mode", VoiceModeConstants.NORMAL_MODE);
        voiceModeTv = (TextView) mStickerContentView.findViewById(R.id.dialog_voice_mode);
        // The label names the mode a tap switches to: under NORMAL_MODE it shows the call-mode
        // string, and under CALL_MODE the normal-mode string.
        if (voiceModeValue == VoiceModeConstants.NORMAL_MODE) {
            voiceModeTv.setText(mContext.getString(R.string.voice_mode_call));
        } else if (voiceModeValue == VoiceModeConstants.CALL_MODE) {
            voiceModeTv.setText(mContext.getString(R.string.voice_mode_normal));
        }
        voiceModeTv.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		NBSEventTrace.onClickEvent(view);
        		Activity ownActivity = mStickerDialog.getOwnerActivity();
        		if (ownActivity != null && !ownActivity.isFinishing()) {
        			mStickerDialog.dismiss();
        		}
        		
        		// Decides from the label text rather than the stored value, so the preference
        		// becomes the mode the label named. commit writes synchronously before the handler
        		// returns.
        		String voiceModeStr = voiceModeTv.getText().toString();
        		if (mContext.getString(R.string.voice_mode_call).equals(voiceModeStr)) {
        			mSharedPrefs.edit().putInt("key_voice_mode", VoiceModeConstants.CALL_MODE)
        			.commit();
        		} else if (mContext.getString(R.string.voice_mode_normal)
        				.equals(voiceModeStr)) {
        			mSharedPrefs.edit().putInt("key_voice_mode", VoiceModeConstants.NORMAL_MODE)
        			.commit();
        		}
        	}
        });
        mStickerContentView.findViewById(R.id.dialog_sticker_collect_same)
        	.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			NBSEventTrace.onClickEvent(view);
        			Activity ownActivity = mStickerDialog.getOwnerActivity();
        			if (ownActivity != null && !ownActivity.isFinishing()) {
        				mStickerDialog.dismiss();
        			}

        			// Three cases. A positive id that the activity already has collected only
        			// shows a toast. A positive id not yet collected is posted by id. A null
        			// sticker or an id of 0 or less goes through the upload path.
        			if(entity.media.getSticker() != null
        					&& entity.media.getSticker().getId() > 0
        					&& mContext.alreadyCollectSticker(
        							entity.media.getSticker().getId() + ""))
        				Toast.makeText(mContext, R.string.toast_already_collect_sticker, Toast.LENGTH_SHORT).show();
        			else if(entity.media.getSticker() != null  && entity.media.getSticker().getId() > 0) {
        				// Only the sticker id is sent, with action id 35. The reply is handled by
        				// mCollectStickerProtocol's listener.
        				Map<String, String> params = new HashMap<String, String>();
        				params.put("sticker_id", entity.media.getSticker().getId()+"");
        				mCollectStickerProtocol.setParams(params);
        				mCollectStickerProtocol.connectionHttpPost(35);
        			} else {
        				// Loads the image cached under the message's image-loader key as a 210 dp
        				// square and uploads it, and the returned URL becomes the thumb of a new
        				// sticker. An empty key does nothing, and the dialog is already dismissed
        				// by then.
        				String UILKey = entity.getUILKey();
						if (!TextUtils.isEmpty(UILKey)) {
							processStickerImage(UILKey, STICKER_THUMB_WIDTH, new ImageLoadedListener() {

								@Override
								public void onImageLoaded(Bitmap bitmap) {
									getHolderFactory().getHttpShortcuts().uploadPhoto(bitmap, new HttpAPI.Listener<UploadResultDto>() {
				                        @Override
				                        public void onSuccess(UploadResultDto result, String message) {
											super.onSuccess(result, message);
											// The author is the sender's id as text. The photo is
											// the message's sticker image URL, not the uploaded
											// bitmap, which serves only as the thumb.
											collectStickerToSame(entity.media.getAudio(),
													entity.fuid + "",
													entity.media.getSticker_img_url(),
													entity.media.getTxt(),
													result.url);
				                        }
				                    });
								}
							});
        				}
        			}
        		}
        	});
        mStickerContentView.findViewById(R.id.dialog_sticker_share_wechat)
        	.setOnClickListener(new View.OnClickListener() {

        		@Override
        		public void onClick(View view) {
        			NBSEventTrace.onClickEvent(view);
        			Activity ownActivity = mStickerDialog.getOwnerActivity();
        			if (ownActivity != null && !ownActivity.isFinishing()) {
        				mStickerDialog.dismiss();
        			}
        			
        			// The image is loaded as a 220 dp square before sharing. An empty key does
        			// nothing.
        			String UILKey = entity.getUILKey();
        			if (!TextUtils.isEmpty(UILKey)) {
        				processStickerImage(UILKey, IMAGE_WIDTH, new ImageLoadedListener() {

        					@Override
        					public void onImageLoaded(Bitmap bitmap) {
        						// ShareData is global state. stickerId is not cleared when the
        						// sticker is null, so it keeps the value from an earlier share.
        						ShareData.shareTo = ShareData.WEIXIN_QUAN;
        						ShareData.contentType = ShareData.ShareStickerToSNS;
        						if (entity.media.getSticker() != null) {
        							ShareData.stickerId = entity.media.getSticker().getId() + "";
        						}
        						WeixinShareUtil.shareToWeixin(mContext, bitmap, true);
        					}
        				});
        			}
        		}
        	});
        
        // Shown only if the owner activity is alive. Otherwise the built dialog is never shown,
        // and the next long press builds another.
        Activity ownActivity = mStickerDialog.getOwnerActivity();
        if (ownActivity != null && !ownActivity.isFinishing()) {
            mStickerDialog.show();
        }
    }
    
    /**
     * Callback for processStickerImage. It fires only when loading completes, never on failure or
     * cancellation.
     */
    interface ImageLoadedListener {
		void onImageLoaded(Bitmap bitmap);
	}
    
    /**
     * Loads the image stored under UILKey as a square of size dp, converted to pixels for both
     * sides. It decodes as RGB_565 with EXACTLY scaling through the square pre-processor. For 210
     * dp on a device where dip2px doubles its input, the request is 420 by 420 px.
     */
    private void processStickerImage(String UILKey, int size, final ImageLoadedListener listener) {
		final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.preProcessor(UILUtils.getSquareBitmapProcessor())
				.build();
		int target = DisplayUtils.dip2px(mContext, size);
		ImageSize imageSize = new ImageSize(target, target);
		ImageLoader.getInstance().loadImage(UILKey, imageSize, imageOptions, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// Failure is only logged, so the listener is never called and the caller's action
				// ends without feedback.
				LogUtils.i("load image failed: " + failReason.toString());
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
				listener.onImageLoaded(loadedImage);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
	}
    
    /**
     * Creates a sticker from a chat message by posting to /sticker/create through
     * postEmptyDTOBlocking. A null or empty text is sent as an empty string, and the other values
     * go in as given. On success the activity reloads the user's collected stickers; failure has
     * no handler here.
     */
    private void collectStickerToSame(String audio, String authorId, String photo, String txt, String thumb) {
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("audio", audio);
    	params.put("author_id", authorId);
    	params.put("photo", photo);
    	params.put("text", TextUtils.isEmpty(txt) ? "" : txt);
    	params.put("thumb", thumb);
    	getHolderFactory().getHttpShortcuts().postEmptyDTOBlocking("/sticker/create",
    			params, new HttpAPI.Listener<BaseDto>() {

    		@Override
    		public void onSuccess(BaseDto result, String message) {
    			super.onSuccess(result, message);
    			getHolderFactory().getContext().refreshUserCollectStickers();
    		}
    	});
    }
    
    /**
     * One protocol object per holder, reused by every dialog it opens. A successful collect
     * reloads the user's collected stickers, while request start and errors are ignored.
     */
    private CollectStickerProtocolNew mCollectStickerProtocol = new CollectStickerProtocolNew(
    		new RequestManager.RequestListener() {
			
			@Override
			public void onSuccess(String response, String url, int actionId) {
				getHolderFactory().getContext().refreshUserCollectStickers();
			}
			
			@Override
			public void onRequest() {
				
			}

			@Override
			public void onError(String errorMsg, int errorStatus, String url,
					int actionId) {
				
			}
		});
}
