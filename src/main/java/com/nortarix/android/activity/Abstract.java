/*
 * Static helpers shared by the app's activities, reached through the Page interface, which
 * supplies the host Activity. onActivityResult is the central dispatcher: it lets web view pages
 * try their own handler first, then routes by request code to image-picker parsing or to one of
 * two share-to-contact dialogs. Those dialogs send a link or sense through ChatServiceController
 * and report outcomes with toasts and ShareResultEvent posts on EventBus. Other helpers launch the
 * image picker and turn its result into a ChooseImageDataBean, store updated avatar bitmaps in
 * static fields before broadcasting, queue timezone and token messages on SendDraftService, and
 * answer the check-in alarm broadcast with a sound and a dialog.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.cache.ShareData;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.constants.Constants;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.SendDraftService;
import com.nortarix.android.service.socket.ChatServiceController;
import com.nortarix.android.service.socket.ShareResultEvent;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.webviewjavascriptbridge.JsResponseDataDto;
import com.nortarix.android.webviewjavascriptbridge.JsResponseDto;
import com.nortarix.android.widget.WebViewCommonHandlers;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

public final class Abstract {

	final static String TAG = "Abstract";
	
	final static int CROP_MAX_A = 256;
	
	/*###################### Broadcast Events #######################*/
	// checkin channel alarm
	public static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Only the alarm action is handled; any other or empty action leaves the receiver
			// doing nothing, and abortBroadcast keeps lower-priority receivers of an ordered alarm
			// broadcast from getting it.
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)
					&& action.equals("com.nortarix.android.ACTION_RECEIVE_ALARM")) {
				abortBroadcast(); //prohibit other components
				
				final String channelName = intent.getStringExtra("channel_name");
				// A missing channel_id extra yields 0; the value is boxed into a Long and captured
				// by the dialog button below.
				final Long channelId = intent.getLongExtra("channel_id", 0L);
				
				// The alarm sound starts before the dialog is built, so it plays even if the
				// dialog cannot be shown.
				MediaPlayWorker
				.getInstance()
				.playAudioSource(R.raw.checkin_alarm);
				
				// The button array has a real first button that opens ChannelInfoActivity with the
				// channel's id and name, and a null second entry.
				DialogUtils.showDialog(
					context,
					context.getString(R.string.tv_alarm_title),
					context.getString(R.string.alarm_info_tv, channelName),
					new DialogUtils.DialogButton[] {
						new DialogUtils.DialogButton() {
							public String getTitle() {
								return "去频道";
							}
							public void onClick(Dialog dialog) {
								Intent intent = new Intent(context, ChannelInfoActivity.class);
								Bundle bundle = new Bundle();
								bundle.putLong("channel_id", 
									Integer.valueOf("" + String.valueOf(channelId))
									);
								bundle.putString("channel_name", channelName);
								intent.putExtras(bundle); 
								context.startActivity(intent);
							}
						},
						null
				});
					
			}
		}
	};


	/*####################### Events ###############################*/
	public static Bitmap UPDATED_AVATRA_BITMAP = null;
	public static Bitmap UPDATED_CHATT_ROOM_AVATRA_BITMAP = null;
	/**
	 * The bitmap goes into the static field before the broadcast is sent, because the intent
	 * carries no extras; a receiver has to read UPDATED_AVATRA_BITMAP to get the new image.
	 */
	public static void broadcastSetAvatarSuccess(Context context, Bitmap bitmap) {
		UPDATED_AVATRA_BITMAP = bitmap;
		Intent intent = new Intent("com.nortarix.android.ACTION_SET_AVATAR_SUCCESS");
		context.sendBroadcast(intent);
	}
	
	/**
	 * Same pattern as broadcastSetAvatarSuccess, but for the chat room avatar, using
	 * UPDATED_CHATT_ROOM_AVATRA_BITMAP and its own action string.
	 */
	public static void broadcastChatRoomSetAvatarSuccess(Context context, Bitmap bitmap) {
		UPDATED_CHATT_ROOM_AVATRA_BITMAP = bitmap;
		Intent intent = new Intent("com.nortarix.android.ACTION_CHAT_ROOM_SET_AVATAR_SUCCESS");
		context.sendBroadcast(intent);
	}
	
	/*########################## Request Code ###################*/
	public static final int REQUEST_CODE_SHARE_SENSE_CONTACT = 1989;
	
	/**
	 * Returns true when some branch consumed the result. For example,
	 * REQUEST_CODE_SHARE_SENSE_CONTACT with RESULT_CANCELED matches no branch and returns false,
	 * while REQUEST_CODE_SHARE_LINK_CONTACT returns true whatever the result code.
	 */
	public static boolean onActivityResult (
			Page page,
			int requestCode, int resultCode, Intent data
	){
		// Web view pages get the first chance; only if their handler declines does the shared
		// dispatch below run.
		if (page instanceof WebViewCommonHandlers.WebViewPage) { 
			if (WebViewCommonHandlers.onActivityResult(
					(WebViewCommonHandlers.WebViewPage)page, 
					requestCode, resultCode, data)) {
				return true;
			}
		}
		
		boolean result = false;
		// Constants.REQUEST_CODE_CAMERA_OR_GALLERY is the request code that
		// requestCameraOrGalleryImage starts the picker with. Web view pages get their result from
		// WebViewCommonHandlers, other pages from the handler in this class.
		if (requestCode == Constants.REQUEST_CODE_CAMERA_OR_GALLERY) { // luminous
			result = !(page instanceof WebViewCommonHandlers.WebViewPage) ?		
					Abstract.onRequestedCameraOrGalleryImage(
							page.getActivity(),
							requestCode, resultCode, data) :
					WebViewCommonHandlers.onRequestedCameraOrGalleryImage (
							page.getActivity(),
							requestCode, resultCode, data);
		} else if ( 
				requestCode == REQUEST_CODE_SHARE_SENSE_CONTACT 
				&&
				resultCode == Activity.RESULT_OK
			) {
			//user selected a contact already
			result = true;
			// Missing extras fall back to 0, false or null, and those values flow straight into
			// the dialog.
			Long shareUserId = data.getLongExtra("user_id", 0L);
			boolean isGroup = data.getBooleanExtra("is_group", false);
			String sensePhoto = data.getStringExtra("sense_photo");
			String senseTitle = data.getStringExtra("sense_title");
			String senseId = data.getStringExtra("sense_id");
			// channel_id is read as an int here to match the int parameter of
			// showShareContactPopupWindow.
			Integer channelId = data.getIntExtra("channel_id", 0);
			
			showShareContactPopupWindow(page, shareUserId, isGroup, sensePhoto, senseTitle, channelId, senseId);
		} else if (
				requestCode == Constants.REQUEST_CODE_SHARE_CHATROOM_LINK_CONTACT 
				&&
				resultCode == Activity.RESULT_OK
			) {
			//user selected a contact already
			result = true;
			Long shareUserId = data.getLongExtra("user_id", 0L);
			boolean isGroup = data.getBooleanExtra("is_group", false);
			String icon = data.getStringExtra("sense_photo");
			String topic = data.getStringExtra("sense_title");
			String roomId = data.getStringExtra("sense_id");
			
			// The share text combines the local username with the room topic; it is used both as
			// the dto description and as the dialog title.
			String shareText = String.format("%s 在 %s 房等你一起来玩儿呗", LocalUserInfoUtils.getSharedInstance().getUsername(), topic);
			
			JsResponseDataDto dataDto = new JsResponseDataDto();
			// The link addresses the chat room by roomId; thumb reuses the icon, so the dialog
			// image has a fallback even without an explicit icon.
			dataDto.setLink(String.format("same2.0://chatroom/%s", roomId));
			dataDto.setDesc(shareText);
			dataDto.setThumb(icon);

			showShareLinkToContactPopupWindow(page, shareUserId, icon, shareText, dataDto);
		} else if (requestCode == WebViewCommonHandlers.REQUEST_CODE_SHARE_LINK_CONTACT) {
			// Failures are reported through a failed ShareResultEvent rather than through the
			// return value, and true is still returned so no other handler treats the result as
			// its own.
			if (data == null || resultCode != Activity.RESULT_OK) {
				EventBus.getDefault().post(new ShareResultEvent(false, "选择联系人失败"));
				return true;
			}
			
			Long shareUserId = data.getLongExtra("user_id", 0L);
			// A user_id of 0 is what the extra yields when it is absent, so it counts as no
			// contact chosen.
			if (shareUserId == 0L ) {
				EventBus.getDefault().post(new ShareResultEvent(false, "选择联系人失败"));
				return true;
			}
			
			JsResponseDto jsResponse = (JsResponseDto)data.getSerializableExtra("jsResponseDto");
			
			// Inside ChannelInfoActivity with loaded channel detail, the dialog shows the
			// channel's icon and name. In any other case control falls through to the generic
			// call, where null icon and title make the dialog take both from the dto.
			if ( (page.getActivity() instanceof ChannelInfoActivity)) {
				ChannelInfoActivity cia = (ChannelInfoActivity)page.getActivity();
				if (cia.getChannelDetail() == null) {
					//do nothing
				} else {
					if (jsResponse == null) {
						//do nothing
					} else {
						showShareLinkToContactPopupWindow(
								page, 
								shareUserId, 
								cia.getChannelDetail().getIcon(),
								cia.getChannelDetail().getName(), 
								jsResponse.getData());
						return true;
					}
				}
			}
			
			// With no jsResponse, nothing is shown and no event is posted, yet result is still set
			// to true below.
			if (jsResponse == null) {
				
			} else {
				showShareLinkToContactPopupWindow(
						page, 
						shareUserId, 
						null,
						null, 
						jsResponse.getData());
			}
			result = true;
		}
		return result;
	}

	/**
	 * Builds and shows the link share dialog. A null dto only logs a message, so no dialog and no
	 * ShareResultEvent result from that call.
	 */
	public static void showShareLinkToContactPopupWindow(
			final Page page,
			final Long shareUserId,
			final String icon,
			final String title,
			final JsResponseDataDto mJsResponseDataDto) {
		
		if (mJsResponseDataDto == null) {
			LogUtils.d(TAG, "showShareLinkToContactPopupWindow mJsResponseDataDto == null");
		} else {
			View contentView = LayoutInflater.from(page.getActivity()).inflate(
					R.layout.dialog_share_to_contact, null);

			final Dialog dialog = DialogUtils.createCustomDialog(page.getActivity(), contentView);

			dialog.setOwnerActivity(page.getActivity());

			final NetworkImageView channelIconIv = (NetworkImageView) contentView.findViewById(R.id.channel_icon);

			// Icon fallback order: explicit icon, then the dto thumb, then datu. For example, icon
			// null, thumb empty and datu set gives datu; if all are empty, the image view is
			// hidden.
			String imgIconUrl = icon;

			if (TextUtils.isEmpty(imgIconUrl) && mJsResponseDataDto != null) {
				if (StringUtils.isNotEmpty(mJsResponseDataDto.getThumb())) {
					imgIconUrl = mJsResponseDataDto.getThumb();
				} else if (StringUtils.isNotEmpty(mJsResponseDataDto.getDatu())) {
					imgIconUrl =  mJsResponseDataDto.getDatu();
				}
			}

			if (!TextUtils.isEmpty(imgIconUrl)) {

				channelIconIv.setImageUrl(
						imgIconUrl,
						VolleyTool.getInstance(
								page.getActivity())
								.getmImageLoader());
			} else {
				channelIconIv.setVisibility(View.GONE);
			}



			TextView mChannelNameTv = (TextView) contentView
					.findViewById(R.id.channel_name_tv);
			String channelTitle = title;
			// Title fallback order: explicit title, then the dto title, then its description. If
			// all are empty, the text view is set to the empty value unchanged.
			if (StringUtils.isEmpty(channelTitle) && mJsResponseDataDto != null) {
				if (StringUtils.isNotEmpty(mJsResponseDataDto.getTitle())) {
					channelTitle = mJsResponseDataDto.getTitle();
				} else if (StringUtils.isNotEmpty(mJsResponseDataDto.getDesc())) {
					channelTitle = mJsResponseDataDto.getDesc();
				}
			}
			mChannelNameTv.setText(channelTitle);

			final EditText shareTxtEt = (EditText) contentView
					.findViewById(R.id.share_text);

			Button okBtn = (Button) contentView.findViewById(R.id.btn_send);
			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					NBSEventTrace.onClickEvent(view);
					// Dismissal is skipped when the owner activity is gone or finishing, but the
					// share itself still proceeds.
					final Activity ownerActivity = dialog.getOwnerActivity();
					InputMethodUtils.hideInputMethod(SameApplication.getAppContext(), shareTxtEt);
					if (ownerActivity != null
							&& !ownerActivity.isFinishing()) {
						dialog.dismiss();  
					}

					// Blank input is replaced with the send_link_default_msg string, so a link is
					// never sent with an empty message.
					String shareMsg = shareTxtEt.getText().toString();
					
					if (TextUtils.isEmpty(shareMsg)) {
						shareMsg = page.getActivity().getResources().getString(R.string.send_link_default_msg);
					}

					// The id is turned into a string here and parsed back to a Long in
					// shareLinkToServer.
					shareLinkToServer(page, shareUserId + "", shareMsg, mJsResponseDataDto);
				}
			});
			Button cancelBtn = (Button) contentView.findViewById(R.id.btn_cancel);
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					NBSEventTrace.onClickEvent(view);
					InputMethodUtils.hideInputMethod(SameApplication.getAppContext(), shareTxtEt);
					final Activity ownerActivity = dialog.getOwnerActivity();
					if (ownerActivity != null
							&& !ownerActivity.isFinishing()) {

						dialog.dismiss();
					}
					// Cancelling posts a failed ShareResultEvent. The contact dialog's cancel
					// button in showShareContactPopupWindow posts nothing.
					EventBus.getDefault().post(new ShareResultEvent(false,"取消分享"));
				}
			});
			// Outside taps do not close the dialog, so a touch cannot skip the send and cancel
			// handlers.
			dialog.setCanceledOnTouchOutside(false);
			// The dialog is shown only while its owner activity is alive; otherwise the method
			// returns silently.
			if (dialog.getOwnerActivity() != null
					&& !dialog.getOwnerActivity().isFinishing()) {
				  
				dialog.show();

			}
		}
	}

	/**
	 * A recipient id of 177 gets a failure toast and a failed ShareResultEvent. Any other id gets
	 * the link sent, ShareData.onShareDone called and a success toast, with no success event
	 * posted here.
	 */
	private static void shareLinkToServer(Page page, String tuid, String msg, JsResponseDataDto mJsResponseDataDto) {
		Long id = Long.valueOf(tuid);
		if (id == 177L) {
			Toast.makeText(page.getActivity(), R.string.toast_share_to_voter_failed, Toast.LENGTH_SHORT).show();
			EventBus.getDefault().post(new ShareResultEvent(false, SameApplication.getAppContext().getResources().getString(R.string.toast_share_to_voter_failed)));
		} else {

			ChatServiceController.sendLink(
					Long.valueOf(tuid),
					msg,
					mJsResponseDataDto);

			ShareData.onShareDone();

			Toast.makeText(page.getActivity(), R.string.toast_share_link_success, Toast.LENGTH_SHORT)
					.show();

		}
	}


	/**
	 * Nothing is sent directly: SendDraftService receives a processor, which posts the timezone
	 * message to whatever task handler the service passes to procceed.
	 */
	public static void sendTimezone(){
		SendDraftService.addHandlerProcessor(new SendDraftService.HandlerProcessor(){
			@Override
			public void procceed(Handler mTaskHandler) {
				// Queued on SendDraftService and run with its task handler. The message is
				// what=MSG_SEND_TIME_ZONE, arg1=11, arg2=-1.
				mTaskHandler.sendMessage(
						mTaskHandler.obtainMessage(
								SendDraftService.MSG_SEND_TIME_ZONE, 
								11,
								-1));
			}
		});
	};
	
	/**
	 * Returns at once; the repair itself is whatever SendDraftService does on MSG_REPAIR_TOKEN.
	 */
	public static void repairToken() {
		SendDraftService.addHandlerProcessor(new SendDraftService.HandlerProcessor(){
			@Override
			public void procceed(Handler mTaskHandler) {
				// Same queueing as sendTimezone, with what=MSG_REPAIR_TOKEN instead of MSG_SEND_TIME_ZONE.
				mTaskHandler.sendMessage(
						mTaskHandler.obtainMessage(
								SendDraftService.MSG_REPAIR_TOKEN, 
								11,
								-1));
			}
		});
	}
	
	
	
	
	
	/********************************* page interface **********************************/
	public interface Page {
		/**
		 * getActivity is what the helpers here use to inflate and own dialogs, start activities,
		 * show toasts and test for ChannelInfoActivity or BaseActivity.
		 */
		HttpAPI.HttpAPIShortcuts getHttpAPIShortcuts();
		Activity getActivity();
	}
	
	/**
	 * Sense share dialog. Unlike the link dialog, it has no dto fallback for the icon or title,
	 * and cancelling reports no event.
	 */
	protected static void showShareContactPopupWindow(
			final Page page,
			final Long shareUserId,
			final boolean isGroup,
			final String icon,
			final String title,
			final int channelId,
			final String senseId) {
		final Activity context = page.getActivity();
		View contentView = context.getLayoutInflater().inflate(
				R.layout.dialog_share_to_contact, null);

		final Dialog dialog = DialogUtils.createCustomDialog(context, contentView);



		dialog.setOwnerActivity(context);

		NetworkImageView channelIconIv = (NetworkImageView) contentView.findViewById(R.id.channel_icon);

		// w is 65 dp in pixels, for example 130 at a density of 2.0. It is passed as both width
		// and height so the icon URL requests a square image.
		int w = DisplayUtils.dip2px(SameApplication.getAppContext(),
				65);

		if (!TextUtils.isEmpty(icon)) {
			channelIconIv.setImageUrl(
					ImageUtils.formateImageUrl(icon, w, w),
					VolleyTool.getInstance(SameApplication.sameApp).getmImageLoader());
		} else {
			channelIconIv.setVisibility(View.GONE);

		}
		
		TextView channelNameTv = (TextView) contentView.findViewById(R.id.channel_name_tv);
		channelNameTv.setText(title);

		final EditText shareTxtEt = (EditText) contentView.findViewById(R.id.share_text);

		Button okBtn = (Button) contentView.findViewById(R.id.btn_send);
		okBtn.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				NBSEventTrace.onClickEvent(view);
				final Activity ownerActivity = dialog.getOwnerActivity();
				if (ownerActivity != null
						&& !ownerActivity.isFinishing()) {

					dialog.dismiss();
				}

				String shareMsg = shareTxtEt.getText().toString();
				
				if (TextUtils.isEmpty(shareMsg)) {
					// An empty message is replaced with share_contact_default, which is a
					// different default from the link dialog's.
					shareMsg = SameApplication.sameApp.getResources().getString(R.string.share_contact_default);
				}

				// The Activity captured from the page is used as the toast context in
				// shareToServer.
				shareToServer(context, shareUserId + "", isGroup, shareMsg, senseId);
			}
		});
		Button cancelBtn = (Button) contentView.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener( new View.OnClickListener() {

			// Cancelling only dismisses the dialog.
			public void onClick(View view) {
				NBSEventTrace.onClickEvent(view);
				final Activity ownerActivity = dialog.getOwnerActivity();
				if (ownerActivity != null
						&& !ownerActivity.isFinishing()) {

					dialog.dismiss();
				}

			}
		});
		dialog.setCanceledOnTouchOutside(false);

		if (dialog.getOwnerActivity() != null
				&& !dialog.getOwnerActivity().isFinishing()) {

			dialog.show();

		}
	}

	/**
	 * For id 177, only a failure toast is shown and nothing is sent. Any other id sends the sense
	 * with the group flag and shows a success toast, without EventBus events in either case.
	 */
	private static void shareToServer(Context c, String tuid, boolean isGroup,
			String msg, String senseId) {
			
		Long id = Long.valueOf(tuid);
		if (id == 177L) {
			Toast.makeText(c, R.string.toast_share_to_voter_failed, Toast.LENGTH_SHORT).show();
		} else {

			ChatServiceController.sendSense(
					id,
					isGroup,
					msg, 
					senseId);
		
			Toast.makeText(c, R.string.toast_share_channel_success, Toast.LENGTH_SHORT)
				.show();
			
		}
		
	}

	/**
	 * Starts the picker by action string, with the options serialized into the intent. The result
	 * returns through onActivityResult under REQUEST_CODE_CAMERA_OR_GALLERY.
	 */
	public static void requestCameraOrGalleryImage(
			Activity activity,
			ImageRequestOptions options) {
		Intent intent = new Intent("com.nortarix.android.luminous.ACTION_PICK");
		intent.putExtra("options", options);
		activity.startActivityForResult(intent, Constants.REQUEST_CODE_CAMERA_OR_GALLERY);
	}

	/**
	 * Any RESULT_OK under this code returns true, even when the activity is not a BaseActivity or
	 * parsing yields null. Other result codes return false.
	 */
	private static boolean onRequestedCameraOrGalleryImage(
			Activity activity,
			int requestCode, int resultCode, Intent data) {
		if (requestCode == Constants.REQUEST_CODE_CAMERA_OR_GALLERY) {
			if (resultCode == Activity.RESULT_OK) {
				if (activity != null && activity instanceof BaseActivity) {
					BaseActivity baseActivity = (BaseActivity) activity;
					ChooseImageDataBean imageDataBean = parseImageData(activity, data);
					if (imageDataBean != null)
						baseActivity.onRequestedCameraOrGalleryImage(
								imageDataBean.imagePath,
								imageDataBean.cropInfo,
								imageDataBean.bitmap,
								imageDataBean.cropBitmap,
								imageDataBean.options);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null when the options extra is missing, when image_uri is empty, or when decoding
	 * fails (the last case also shows a toast). Otherwise it returns the bean with the decoded
	 * bitmap and crop data.
	 */
	public static ChooseImageDataBean parseImageData(Activity activity, Intent data) {
		ImageRequestOptions options = (ImageRequestOptions) data.getSerializableExtra("options");
		ChooseImageDataBean chooseImageDataBean = null;
		if (options == null) {
			LogUtils.e(TAG, "onRequestedCameraOrGalleryImage options null");
		} else {
			String imagePath = data.getStringExtra("image_uri");
			if (TextUtils.isEmpty(imagePath)) {
				LogUtils.e(TAG, "onRequestedCameraOrGalleryImage imagePath null");
			} else {
				ImageUtils.BitmapInfo bitmapInfo = ImageUtils.getBitmapInfo(imagePath);

				// rec-data holds fractions of the image size; when it is absent, the whole image
				// (0,0,1,1) is used.
				RectF rec = (RectF) data.getParcelableExtra("rec-data");
				if (rec == null) {
					rec = new RectF(0, 0, 1, 1);
				}

				Bitmap bitmap = ImageUtils.decodeBitmapFromFile(
						imagePath, bitmapInfo, true);
				Bitmap cropBitmap = null;
				if (bitmap == null) {
					ToastUtil.showToast(activity, "读取图片出错", Toast.LENGTH_LONG);
					LogUtils.e(TAG, "bitmap null: " + imagePath);
				} else {
					// A cropBitmap is produced only when needThumbnail is set; needFullImage alone
					// leaves it null.
					if (options.needThumbnail || options.needFullImage) {
						if (options.needThumbnail) {
							// crop rect out of image bounds: fall back to a decoded thumbnail
							if ((rec.left < 0
									|| rec.top < 0
									|| rec.right > 1
									|| rec.bottom > 1)) {
								cropBitmap = ImageUtils
										.decodeThumbnailBitmapFromFile(
												imagePath, true);
							} else {
								// Example: rec (0.25, 0.1, 0.75, 0.6) on a 400x300 bitmap gives x
								// 100, y 30, width 200 and height 150. For the full rect,
								// Bitmap.createBitmap may return the source object itself, so
								// cropBitmap can be the same bitmap.
								cropBitmap = Bitmap.createBitmap(bitmap,
										Math.round(rec.left * bitmap.getWidth()),
										Math.round(rec.top * bitmap.getHeight()),
										Math.round((rec.right - rec.left)
												* bitmap.getWidth()),
										Math.round((rec.bottom - rec.top)
												* bitmap.getHeight()));
							}
						}
					}

					// The fractional rect is scaled to pixel corners, for example right 0.75 on
					// width 400 gives 300.
					Rect rect = new Rect(Math.round(rec.left
							* bitmap.getWidth()),
							Math.round(rec.top * bitmap.getHeight()),
							Math.round(rec.right * bitmap.getWidth()),
							Math.round(rec.bottom * bitmap.getHeight()));
					// Only the upper bounds are clamped: right 1.2 on width 400 gives 480 and is
					// cut to 400, while a negative left or top stays negative.
					rect.left = Math.min(bitmap.getWidth(), rect.left);
					rect.right = Math.min(bitmap.getWidth(), rect.right);
					rect.top = Math.min(bitmap.getHeight(), rect.top);
					rect.bottom = Math.min(bitmap.getHeight(),
							rect.bottom);

					// cropInfo is left_top_width_height in pixels; the example above gives
					// 100_30_200_150.
					String cropInfo = String.format(
							"%d_%d_%d_%d",
							rect.left,
							rect.top,
							rect.right
									- rect.left,
							rect.bottom
									- rect.top);
					
					chooseImageDataBean = new ChooseImageDataBean(
							imagePath, cropInfo, bitmap, cropBitmap,
							options);
				}
			}
		}
		return chooseImageDataBean;
	}
	
	
	/**
	 * Carries a parsed picker result to BaseActivity. It holds the decoded bitmaps until release
	 * is called.
	 */
	public static class ChooseImageDataBean {
		public Bitmap cropBitmap;
		public Bitmap bitmap;
		public String cropInfo;
		public String imagePath;
		
		public ImageRequestOptions options;
		
		public ChooseImageDataBean(
				String imagePath, 
				String cropInfo,
				Bitmap bitmap,
				Bitmap cropBitmap,
				ImageRequestOptions options) {
			this.imagePath = imagePath;
			this.cropInfo = cropInfo;
			this.bitmap = bitmap;
			this.cropBitmap = cropBitmap;
			this.options = options;
		}
		
		/**
		 * Recycles both bitmaps and clears every field. Any bitmap handed on earlier is unusable
		 * afterwards, and recycling a bitmap twice when cropBitmap is the same object is a no-op.
		 */
		public void release() {
			imagePath = null;
			cropInfo = null;
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			if (cropBitmap != null) {
				cropBitmap.recycle();
				cropBitmap = null;
			}
			options = null;
		}
	}

	
	/**
	 * Travels to the picker as a Serializable intent extra and comes back under the same key, so
	 * the fixed serialVersionUID keeps the two sides compatible. By default it asks for a
	 * thumbnail only.
	 */
	public static class ImageRequestOptions implements Serializable {
		public boolean needThumbnail = true;
		public boolean needFullImage = false;
		public boolean allowCropToOutsideImage = true;
		
		public boolean noFrontCamera = false;
		public boolean noBackCamera = false;
		public boolean noGallery = false;
		public boolean noFilter = false;
		public boolean noCrop = false;
		public int code = 0;
		
		/**
		 * The camera counts as enabled unless both cameras are turned off; for example,
		 * noFrontCamera alone still returns true.
		 */
		public boolean isCameraEnabed() {
			return !(noFrontCamera && noBackCamera);
		}
		
		private static final long serialVersionUID = 904462045260012355L;
	}
}
