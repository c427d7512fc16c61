/*
 * Builds and binds one list row for a sense (a post) on channel pages, single-user lists and the
 * reported-senses screen. getView first takes the inflater and HTTP shortcuts from the
 * application. createView then either reuses a convert view whose tags match this creator's
 * category or inflates a new FrameLayout row with a new ViewHolder. updateView binds the header,
 * text body, court buttons, reply container and bottom action bar. Subclasses override the
 * category, layout, holder setup and binding hooks. mContext and mOwner are read without null
 * checks, and a successful server action removes the row through the owner's list and adapter and
 * clears cached GET responses.
 */
package com.nortarix.android.widget.sense;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.ChannelReportedSensesActivity;
import com.nortarix.android.activity.CommonSenseFlowActivity;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.adapter.ChannelInfoBaseAdapter;
import com.nortarix.android.adapter.SimpleImagePagerAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.AllowDownloadAvatarDto;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.CustomMovementMethod;
import com.nortarix.android.bean.IdentityDto;
import com.nortarix.android.bean.NewChannelInfoDetailChannelDto;
import com.nortarix.android.bean.SensePunchesDto;
import com.nortarix.android.beaninterpreter.SenseActionInterpreter;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.BlackListUtils;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.NotLoginUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.ReportUtils;
import com.nortarix.android.utils.SameHandleClickListener;
import com.nortarix.android.utils.ShareUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.AudioVisualizerView;
import com.nortarix.android.widget.CollapsibleTextView;
import com.nortarix.android.widget.FloatBar;
import com.nortarix.android.widget.KeepUpdatingTextView;
import com.nortarix.android.widget.ProgressRelativeLayout;
import com.nortarix.android.widget.SquareRelativeLayout;
import com.nortarix.android.widget.VideoSenseItemLayout;
import com.nortarix.android.widget.chart.LineChart;
import com.nortarix.android.widget.chart.Utils;
import com.nortarix.android.widget.music.MusicCoverPlayImgView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Declares no abstract methods, so a subclass that overrides nothing gets category -1 and the
 * word-item layout.
 */
public abstract class CommonSenseViewCreator {

	public static final int SONG_COVER_WIDTH = 150;
	public static final int MOVIE_COVER_WIDTH = 134;
	/**
	 * CHANNEL_ICON_WIDTH and USER_AVATAR_WIDTH are treated as dp: updateView converts them with
	 * DisplayUtils.dip2px and uses the result as both width and height of the requested image.
	 */
	public static final int CHANNEL_ICON_WIDTH = 44;
	public static final int USER_AVATAR_WIDTH = 33;

	/**
	 * Event saying one sense row should be refreshed; a list screen passes its adapter to
	 * shouldRefresh to find the matching rows.
	 */
	public static class SenseListShouldRefreshEvent {
		String shouldRefreshSenseID;
		SenseHandler handler;
		public SenseListShouldRefreshEvent(long shouldRefreshSenseID, SenseHandler handler) {
			super();
			// Kept as decimal text because it is compared with the String id on ChannelSenseDto;
			// for example 42 becomes "42" and matches a sense whose id is "42".
			this.shouldRefreshSenseID = ""+shouldRefreshSenseID;
			this.handler = handler;
		}
		
		/**
		 * Walks every adapter position from last to first and skips items that are not
		 * ChannelSenseDto. The scan does not stop at the first match, so each duplicate of the id
		 * is passed to the handler. Returns true if at least one item matched; without a handler
		 * it only reports whether a match exists.
		 */
		public boolean shouldRefresh(ChannelInfoBaseAdapter adapter){
			boolean result = false;
			for (int i = adapter.getCount()-1; i > -1; i--) {
				Object item = adapter.getItem(i);
				if (item instanceof ChannelSenseDto) {
					ChannelSenseDto sense = (ChannelSenseDto) item;
					if (shouldRefreshSenseID.equals(sense.id)) {
						result = true;
						if (handler != null) {
							handler.handleSense(sense);
						}
					}
				}
			}
			return result;
		}
		
		/**
		 * Called once for each matching item shouldRefresh finds, with the object taken from the
		 * adapter.
		 */
		public interface SenseHandler{
			void handleSense(ChannelSenseDto sense);
		}
	}


	/**
	 * Event that carries only the user id given to its constructor.
	 */
	public static class FirstbloodEvent{

		public long   blood_user_id;
		public FirstbloodEvent(long  userId){
			blood_user_id = userId;
		}
	}
	
	/**
	 * Created on the first getView from the application context and kept for all later rows.
	 */
	LayoutInflater mInflater;
	ChannelDetailDto mChannelDetail;
	/**
	 * Host activity. Its concrete type picks the row mode (court review, single-user list, channel
	 * page), and it is used for dialogs, toasts, strings and starting activities.
	 */
	Activity mContext;
	/**
	 * Source of the list and adapter that deletions edit; getAdapterItems, redrawMyself and
	 * deleteSenseFromUIAndClearCache all go through it.
	 */
	SenseListOwner mOwner;

	/**
	 * Filled from the application on the first getView; the share callback in updateView also
	 * fills it if it is still null.
	 */
	HttpAPI.HttpAPIShortcuts mHttp;

	/**
	 * Optional; viewOnClick_textbarRela does nothing while it is null.
	 */
	onTextbarRelaClickListener mTextbarRelaListener;

	protected CommonSenseViewCreator() {
	}
	
	/**
	 * Returns null when the owner has no adapter, so callers must check before iterating;
	 * deleteSenseFromUIAndClearCache removes entries from the returned list before asking for a
	 * redraw.
	 */
	public List<ChannelSenseDto> getAdapterItems(){
		return mOwner.getAdaptar() == null ? null : mOwner.getAdaptar().getItems();
	}
	
	/**
	 * Implemented by the screen that hosts the sense list.
	 */
	public interface SenseListOwner{ 
		String getRefencePath();
		/**
		 * 返回adapter，内部可能会调用adapter.notifyDataSetChanged
		 */
		SenseListAdapter getAdaptar();
		/**
		 * 返回sense列表所在的activity。
		 */
		Activity getActivity();
		/**
		 * Called with the sense id after deleteSenseFromUIAndClearCache has removed that sense
		 * from the adapter list.
		 */
		void removeItem(String item);
	}
	
	public interface SenseListAdapter{
		List<ChannelSenseDto> getItems();
		/**
		 * 调用adapter.notifyDataSetChanged()，通知adapter重新读取内存列表并重绘UI。
		 */
		void notifyDataSetChanged();
	}

	/**
	 * Resource ids are used as keys because View.setTag(int, Object) requires an application
	 * resource id; KEY_TYPE stores the creator's category and KEY_VIEW_HOLDER stores the holder.
	 */
	public static final int KEY_TYPE = R.string.key_type;
	public static final int KEY_VIEW_HOLDER = R.string.key_view_holder;
	/**
	 * Caches the views found in one row so a rebind does not search the layout again. The holder
	 * stays with its convert view, and reuse replaces only data. Any view the subclass layout
	 * lacks stays null.
	 */
	protected static class ViewHolder{

		/**
		 * Random per holder and unchanged while the row is recycled; used as the key for FloatBar
		 * cancellation and for keyed network requests started from this row.
		 */
		public String uuid = UUID.randomUUID().toString();

		ViewHolder(FrameLayout convertView, ChannelSenseDto data) {
			super();
			this.convertView = convertView;
			this.data = data;
		}
		/*
		 * holder.convertView 的data一定是holder.data
		 */
		FrameLayout convertView;
		ChannelSenseDto data;
		String dataKey;
		TextView channelContentTv;
		TextView authorTv;
		TextView directorTv;
		TextView actorTv;
		NetworkImageView moviePhotoNiv;

		TextView movieNameTv;
		RelativeLayout channelTextbarRela;
		NetworkImageView channelNiv;
		NetworkImageView channelIconNiv;
		NetworkImageView photoNiv;
		ImageView photoDivideLine;
		ImageView unknowPhoneNiv;
		NetworkImageView songPhotoNiv;
		// line_spane_love
		ImageView likeLineIv;

		TextView songTv;
		// 通用view
		TextView userNameTv;
		TextView userIdentifyTv;
		NetworkImageView channelUserNiv;
		ViewGroup rlBottomBarRoot;
		LinearLayout bottom_container;
		ViewPager pager;

		LinearLayout llBottomActionPack;
		LinearLayout llBottomFootPack;

		TextView updateTimeTv;
		RelativeLayout moreRl;

		/*
		 * audio layout
		 */
		AudioVisualizerView audioAvv;
		MusicCoverPlayImgView audioPlayIv;
		MusicCoverPlayImgView playBtn;
		TextView audioDurationTv;
		NetworkImageView musicCopyRightIv;
		View pagerDots;
		LinearLayout pager_dots;
		LinearLayout musicInfoLl;

		View channelInfoLl;

		CollapsibleTextView channelInfoContentTv;


		View divideLineIv;

		// court
		View court_root;
		View court_ignore_btn;
		View court_fold_btn;

        FrameLayout pager_container;


		/// payment
		LinearLayout payment_pay_button;
		TextView payment_pay_button_text_main;
		TextView payment_pay_button_text_sub;
		TextView payment_product_title;
		KeepUpdatingTextView payment_remain_watermark;

		View punch_body;

		TextView voteTitleTv;
		ProgressRelativeLayout progressLayout1;
		ProgressRelativeLayout progressLayout2;
		ProgressRelativeLayout progressLayout3;
		ProgressRelativeLayout progressLayout4;
		// 卡片邮戳用户的头像
		NetworkImageView  mCardAvatarNiv;
		TextView          mCardDaysTv;
		TextView          mCardTimes;
		LineChart         mCardChart;

		ArrayList<SquareRelativeLayout> punchGridCache;
		GridLayout punch_grid;
		SquareRelativeLayout punch_grid_parent;

		TextView          punch_total_count_tv;
		TextView          punch_scalar_tv;
		TextView          punch_count_tv;
		NetworkImageView  punch_emoji_niv;

		LineChart         punch_chart;

		VideoSenseItemLayout  videoSenseItemLayout;


		TextView deleteTv;

	}

	public interface onTextbarRelaClickListener{
		void onClick(ChannelSenseDto sense);
	}

	public void setOnTextbarRelaClickListener(onTextbarRelaClickListener l){
		mTextbarRelaListener = l;
	}

	/**
	 * Adapter entry point for each row. The inflater and HTTP shortcuts must exist before
	 * createView and the click handlers use them. Binding happens next, and then
	 * FloatBar.cancelWithKey cancels anything held under this holder's uuid.
	 */
	public final View getView(int position,ChannelSenseDto item, View convertView,
			ViewGroup parent) {
		// first time new inflater and interface
		if (mInflater == null) {
			mInflater = LayoutInflater.from(SameApplication.sameApp);
		}
		if (mHttp == null) {
			mHttp = SameApplication.sameApp.mHttp;
		}
		ViewHolder holder = createView(position, convertView, parent,item);
		updateView(position,holder);
		FloatBar.cancelWithKey(holder.uuid);
		return holder.convertView;
	}

	/**
	 * @return lv_type
	 */
	protected int getClassCate() {
		return -1;
	}

	/**
	 * @return convertview引用的layout
	 */
	protected int getClassViewResId() {
		return R.layout.channel_info_listview_item_word;
	}

	/**
	 * Runs once for each newly inflated row, after the tags are set. findViewById returns null for
	 * ids the subclass layout lacks, and updateView checks those fields before use.
	 */
	protected void configNewViewHolder(ViewHolder holder,
			FrameLayout convertView) {
		// main wrap
		holder.rlBottomBarRoot = (ViewGroup) convertView.findViewById(R.id.rl_sense_bottom_root);
		holder.llBottomActionPack =  (LinearLayout) convertView.findViewById(R.id.ll_sense_bottom_action_pack);
		holder.llBottomFootPack = (LinearLayout) convertView.findViewById(R.id.ll_sense_bottom_foot_num_pack);
		holder.bottom_container = (LinearLayout) convertView.findViewById(R.id.bottom_container);

		holder.channelUserNiv = (NetworkImageView) convertView
				.findViewById(R.id.channel_user_image);
		holder.channelNiv = (NetworkImageView) convertView
				.findViewById(R.id.channel_lv_image);
		holder.channelTextbarRela = (RelativeLayout) convertView.findViewById(R.id.channel_lv_textbar_rela);

		holder.userNameTv = (TextView) convertView.findViewById(R.id.user_name);
		holder.userIdentifyTv = (TextView) convertView.findViewById(R.id.user_identify);
		holder.updateTimeTv = (TextView) convertView
				.findViewById(R.id.update_time);
		holder.moreRl = (RelativeLayout) convertView.findViewById(R.id.more_rl);
		holder.channelInfoContentTv = (CollapsibleTextView) convertView.findViewById(R.id.channel_info_content);
		holder.divideLineIv = convertView.findViewById(R.id.channel_info_content_divide_line_iv);
		holder.likeLineIv = (ImageView) convertView.findViewById(R.id.line_spane_love);

		// Only on the reported-senses screen. The court bar is added to the root FrameLayout and
		// placed at the bottom. The normal bottom bar is set INVISIBLE, which hides it but keeps
		// its space.
		if (isShowingCourt()) {
			// 把court view插到最下面
			mInflater.inflate(R.layout.channel_info_additional_action_bar_court, convertView);
			holder.court_root  = convertView.findViewById(R.id.action_bar_court);
			FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			fllp.gravity = Gravity.BOTTOM;
			// Converting 0 dp gives a zero bottom margin.
			fllp.bottomMargin = (int) Utils.convertDpToPixel(0);
			holder.court_root.setLayoutParams(fllp);
			if (holder.rlBottomBarRoot != null) {
				holder.rlBottomBarRoot.setVisibility(View.INVISIBLE);
			}
			holder.court_fold_btn = holder.court_root.findViewById(R.id.court_fold_btn);
			holder.court_ignore_btn = holder.court_root.findViewById(R.id.court_ignore_btn);
		}
	}

	/**
	 * A view is reusable only if its KEY_TYPE equals this creator's category and it carries a
	 * ViewHolder under KEY_VIEW_HOLDER. For example, a view tagged -1 is rejected by a creator
	 * whose getClassCate returns 3, and a fresh layout is inflated.
	 */
	protected boolean isConvertViewReuseable(View convertView) {

		return convertView != null &&
				convertView.getTag(KEY_TYPE) != null
				&& (getClassCate() == ((Integer) convertView.getTag(KEY_TYPE))
						&& convertView.getTag(KEY_VIEW_HOLDER) != null
						&& convertView.getTag(KEY_VIEW_HOLDER) instanceof ViewHolder);
	}

	/**
	 * Also sets the plain tag to the holder, alongside the two keyed tags.
	 */
	protected void setConvertViewAsReuseable(View convertView, ViewHolder holder) {
		convertView.setTag(KEY_VIEW_HOLDER, holder);
		convertView.setTag(KEY_TYPE, getClassCate());
		convertView.setTag(holder);
	}

	/**
	 * On reuse only data is replaced; the other holder fields keep the views found when the row
	 * was created, and updateView rebinds them.
	 */
	protected ViewHolder createView(int position, View convertView,
			ViewGroup parent,ChannelSenseDto data) {
		ViewHolder holder;

		// new 或者不能重用convertView
		if (!isConvertViewReuseable(convertView)) {

			// The parent supplies layout params but the view is not attached here; the list
			// attaches the returned view.
			View view = mInflater.inflate(getClassViewResId(), parent, false);
			// The root must be a FrameLayout because the holder stores it as one and the court bar
			// is added as a bottom-gravity FrameLayout child; any other root raises an Error.
			if (view != null && view instanceof FrameLayout ) {
				holder = new ViewHolder(((FrameLayout) view), data);
				setConvertViewAsReuseable(view, holder);
				configNewViewHolder(holder, (FrameLayout)view);
			} else {
				throw new Error("帖子最外层必须是framelayout");
			}
		} else {
			holder = (ViewHolder) convertView.getTag(KEY_VIEW_HOLDER);
			holder.data = data;
		}

		return holder;

	}

	/**
	 * Court mode is on only when the host is the reported-senses activity.
	 */
	protected boolean isShowingCourt() {
		return mContext instanceof ChannelReportedSensesActivity;
	}

	/**
	 * True in the user-info and new-homepage activities, where rows show the channel name and icon
	 * instead of the author.
	 */
	protected boolean isShowingSingleUsersSenses() {
		return mContext instanceof UserInfoActivity || mContext instanceof NewHomepageActivity;
	}
	
	/**
	 * True only when the channel has an owner whose id, as text, equals the logged-in user's id as
	 * text; without a loaded mChannelDetail it is false.
	 */
	protected boolean isChannelOwner() {
		return mChannelDetail != null && mChannelDetail.getUser() != null 
				&& (""+LocalUserInfoUtils.getSharedInstance().getUserId()).equals(""+mChannelDetail.getUser().getUserId());
    }
	
	/**
	 * False when the row has no data or no author; otherwise compares the author's id with the
	 * logged-in user's id.
	 */
	protected boolean isSenseOwner(final ViewHolder holder) {
		return holder.data != null && holder.data.user != null 
				&& holder.data.user.getUserId()==LocalUserInfoUtils.getSharedInstance().getUserId();
	}

	/**
	 * The avatar, channel icon and name all route here. In single-user lists this opens that
	 * user's senses in the row's channel; elsewhere it opens the author's profile.
	 */
	protected void viewOnClick_channelUserNiv(final ViewHolder holder) {
		if (isShowingSingleUsersSenses()) {
			showUsersSenseInSpecificChannel(holder);
		}else{
			gotoUserInfo(holder);
		}
	}
	
	/**
	 * Posts the fold action with the sense id in the path. On success the base listener gets the
	 * server message, or a fixed fallback text when that message is empty, and the row is removed
	 * locally.
	 */
	protected void viewOnClick_courtFold(final ViewHolder holder) {

		mHttp.postEmptyDTOBlocking(String.format("/sense/%s/fold", holder.data.id) , null, 
				new HttpAPI.Listener<BaseDto>() {

			public void onSuccess(BaseDto result, String message) {
				super.onSuccess(result, StringUtils.isEmpty(message)?"折叠成功":message);
				deleteSenseFromUIAndClearCache(holder);
			}
		});
	}
	/**
	 * Same flow as viewOnClick_courtFold, but against the indict-ignore endpoint and with its own
	 * fallback text.
	 */
	protected void viewOnClick_courtIgnore(final ViewHolder holder) {

		mHttp.postEmptyDTOBlocking(String.format("/sense/%s/indict/ignore", holder.data.id), null, 
				new HttpAPI.Listener<BaseDto>() {

			public void onSuccess(BaseDto baseDto, String message) {
				super.onSuccess(baseDto, StringUtils.isEmpty(message)?"忽略成功":message);
				deleteSenseFromUIAndClearCache(holder);
			}
		});
	}

	/**
	 * With a null id nothing happens. Otherwise it clears the cached GET for the sense and, when
	 * the channel is known, for that channel's sense list, and then removes the row.
	 */
	protected void deleteSenseFromUIAndClearCache(final ViewHolder holder) {
		String id =  holder.data.id;
		if (id != null) {
			HttpAPI.clearGetCache(String.format("/sense/%s", id));
			if (holder.data.channel != null) {
				HttpAPI.clearGetCache(String.format("/channel/%s/senses", holder.data.channel.getId()));
			}
			// remove sense from adapter and item array
			int pos = -1;
			List<ChannelSenseDto> list = getAdapterItems();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					if (id.equals(list.get(i).id)) {
						pos = i;
					}
				}
			}
			// pos stays -1 when the list is null or the id is absent, so nothing is removed or
			// redrawn then. Otherwise the item is removed by index, the owner drops the id, and
			// only then is the adapter told to redraw, so the redraw sees the shortened list.
			if (pos != -1) {
				// 在adapter中remove掉
				list.remove(pos);
				mOwner.removeItem(id);
				mOwner.getAdaptar().notifyDataSetChanged();
			}
		}
	} 

	protected void redrawMyself() {
		mOwner.getAdaptar().notifyDataSetChanged();
	}

	/**
	 * Shows a confirmation first; only its destructive OK button posts the destroy request, and
	 * success goes through deleteSenseFromUIAndClearCache.
	 */
	protected void deleteSense(final ViewHolder holder) {
		DialogUtils.showDialog(mContext,
				mContext.getString(R.string.dialog_title_confirm_delete_title),
				null,
				new DialogUtils.DialogButton[] { new DialogUtils.DialogButton() {
					@Override
					public String getTitle() {
						return mContext
								.getString(R.string.dialog_title_confirm_ok);
					}
					@Override
					public int getStyle() {
						return STYLE_DESTRUCTIVE;
					}
					@Override
					public void onClick(Dialog dialog) {
						mHttp.postEmptyDTOBlocking(String.format("/sense/%s/destroy", holder.data.id), null, 
								new HttpAPI.Listener<BaseDto>() {
							public void onSuccess(BaseDto baseDto,
									String message) {
								super.onSuccess(baseDto, message);
								deleteSenseFromUIAndClearCache(holder);
							}
						});
					}
				}, null });
	}

	/**
	 * Builds the more-menu by role. A non-author sees Fold if they own the channel and Report if
	 * not, and then also sees the hide-content entry. The author sees only Delete. For example, a
	 * channel owner viewing someone else's sense gets [fold, hide], while the author gets
	 * [delete].
	 */
	protected List<DialogUtils.DialogButton> getMoreButtons(final ViewHolder holder) {
		ArrayList<DialogUtils.DialogButton> result = new ArrayList<>();
		
		if (!isSenseOwner(holder)) {
			if (isChannelOwner()) {
				result.add(new DialogUtils.DialogButton() {

					@Override
					public String getTitle() {

						return mContext.getString(R.string.tv_fold_sense);
					}
					
					@Override
					public int getStyle() {
						return STYLE_DESTRUCTIVE;
					}
					
					@Override
					public void onClick(Dialog dialog) {
                        // Checked again when clicked: an author gets a toast instead of folding,
                        // and the fold confirmation opens only if the user still owns the channel.
                        if (holder.data.user != null
                            && holder.data.user.getUserId() == LocalUserInfoUtils.getSharedInstance().getUserId()) {
                            Toast.makeText(mContext, R.string.folder_sense_msg, Toast.LENGTH_SHORT).show();
                        } else if (isChannelOwner()){
						DialogUtils.showDialog(mContext,
								mContext.getString(R.string.dialog_title_confirm_folder_title),
								null,
								new DialogUtils.DialogButton[] { new DialogUtils.DialogButton() {
									@Override
									public String getTitle() {
										return mContext
												.getString(R.string.dialog_title_confirm_ok);
									}
									@Override
									public void onClick(Dialog dialog) {
										// Same fold endpoint as the court bar; success removes the
										// row from the list.
										mHttp.postEmptyDTOBlocking(String.format("/sense/%s/fold", holder.data.id), null, new HttpAPI.Listener<BaseDto>() {

											@Override
											public void onSuccess(BaseDto result, String message) {
												super.onSuccess(result, message);
												deleteSenseFromUIAndClearCache(holder);
											}
										});
									}
								}, null });

					}
					}
				});
			}else{

				result.add(new DialogUtils.DialogButton() {
					@Override
					public String getTitle() {
						return mContext.getString(R.string.tv_report);
					}
					
					@Override
					public int getStyle() {
						return STYLE_DESTRUCTIVE;
					}
					
					@Override
					public void onClick(Dialog dialog) {
						UserInfo senseUser = holder.data.user;
						// Authors cannot report their own sense and get a toast instead.
						if(senseUser != null && senseUser.getUserId() == LocalUserInfoUtils.getSharedInstance().getUserId()){
							Toast.makeText(mContext, R.string.report_owner_sense_error,Toast.LENGTH_SHORT).show();
						}else{
							// The string id is parsed with Long.parseLong, which throws
							// NumberFormatException if the id is not numeric.
							ReportUtils.getInstance().showReportDialog(
									mContext,
									mHttp,
									ReportUtils.REPORT_TYPE_SENSE,
									Long.parseLong(holder.data.id));
						}

					}
				});
			}

		}

		if (isSenseOwner(holder)) {
			result.add(new DialogUtils.DialogButton() {

				@Override
				public String getTitle() {
					return mContext.getString(R.string.dialog_del_channel);
				}
				
				@Override
				public int getStyle() {
					return STYLE_DESTRUCTIVE;
				}
				
				@Override
				public void onClick(Dialog dialog) {
					deleteSense(holder);
				}
			});
		}else{
			result.add(new DialogUtils.DialogButton() {

				@Override
				public String getTitle() {
					return mContext.getString(R.string.tv_not_see_content);
				}
				
				@Override
				public void onClick(Dialog dialog) {
					// On success the row is removed, and the id, parsed with Long.valueOf, is
					// recorded through BlackListUtils.addUnWatchSenseId.
					mHttp.postEmptyDTOBlocking(String.format("/sense/%s/erase", holder.data.id), null, 
							new HttpAPI.Listener<BaseDto>() {
						public void onSuccess(BaseDto baseDto,
								String message) {
							super.onSuccess(baseDto, message);
							deleteSenseFromUIAndClearCache(holder);
							BlackListUtils.addUnWatchSenseId(mContext, Long.valueOf(holder.data.id));
						};
					});
				}
			});
		}
		return result;
	}


	/**
	 * Saves the rendered content of fv only after two checks pass: external storage must be
	 * mounted, and the download flag fetched for the author must be non-zero. A confirmation
	 * dialog then precedes the save. A sense without an author does nothing.
	 */
	protected void checkDownloadableAndDownloadImage(final ViewHolder holder,final ImageView fv) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Toast.makeText(mContext, R.string.toast_sd_card_not_mounted, Toast.LENGTH_SHORT).show();
			return;
		}else{
			if (holder.data.user != null) {
				// Keyed by the holder uuid so the request is tied to this row.
				mHttp.withKeyedRequest(holder.uuid).getDTOBlocking(String.format("/user/%s/download/allow", String.valueOf(holder.data.user.getUserId())), AllowDownloadAvatarDto.class, new HttpAPI.Listener<AllowDownloadAvatarDto>(){
					@Override
					public void onSuccess(AllowDownloadAvatarDto result,
							String message) {
						super.onSuccess(result, message);
						if(result.getIs_download() != 0){
							DialogUtils.showDialog(mContext, mContext.getString(R.string.dialog_title_confirm_save_pic_title), null, new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {
								
								@Override
								public String getTitle() {
									return mContext.getString(R.string.dialog_title_confirm_ok);
								}
								
								@Override
								public void onClick(Dialog dialog) {
									// Folders are created one level at a time, parent first,
									// because File.mkdir does not create missing parents.
									String samePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NortaRix/";
									File sameFile = new File(samePath);
									if (!sameFile.exists()) {
										sameFile.mkdir();
									}
									String saveImagePath = samePath + "same/";
									File saveImageFile = new File(saveImagePath);
									if (!saveImageFile.exists()) {
										saveImageFile.mkdir();
									}
									// The file is named by the current time in milliseconds, so
									// saves made in different milliseconds get different files.
									final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NortaRix/same/"+ System.currentTimeMillis() + ".jpg";
									// The drawing cache is copied into a new ARGB_8888 bitmap
									// before the cache is turned off again, so the saved bitmap
									// does not depend on the cache.
									fv.setDrawingCacheEnabled(true);
									Bitmap bm = fv.getDrawingCache().copy(
											Bitmap.Config.ARGB_8888, false);
										  ImageUtils.saveBitmapToFile(bm, path, new ImageUtils.SaveImageCallBackListener() {
											
											@Override
											public void returnBitmapCallBack(Bitmap bm) {
											}
											
											@Override
											public void saveImageCallBack(boolean isSuccess) {
												if (isSuccess) {
													String success = mContext.getString(R.string.toast_save_image_success,
															path);
													Toast.makeText(mContext,success,Toast.LENGTH_LONG).show();
													// A media-scanner broadcast for the new file lets
													// other apps index it.
													Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
													Uri uri = Uri.fromFile(new File(path));  
													intent.setData(uri);    
													mContext.sendBroadcast(intent);
												}else{
				                                      Toast.makeText(mContext,R.string.toast_save_image_failed,Toast.LENGTH_LONG).show();
												}
											}
										});
									fv.setDrawingCacheEnabled(false);

								}
							},null});
						}
					}
				});
			}
		}
	}
	/**
	 * 绑定底部操作栏，点赞成功后重新绘制底部操作栏
	 */
	protected void updateBottomBarViews(final ViewHolder holder,final SenseActionView.LoveActionListener listener, final View.OnClickListener shareLitener) {
		// Rows whose layout has no bottom bar skip this binding entirely.
		if (holder.rlBottomBarRoot != null) {
			// On success the wrapper rebinds the bar with the same caller listener and share
			// callback before calling the caller's listener. Failures are passed straight through.
			SenseActionView.LoveActionListener wrapper = new SenseActionView.LoveActionListener(){
				@Override
				public void onSuccess() {
					updateBottomBarViews(holder, listener, shareLitener);
					if (listener != null) {
						listener.onSuccess();
					}
				}
				@Override
				public void onFail() {
					if (listener != null) {
						listener.onFail();
					}
				}
			};
			SenseActionInterpreter.interpret(mContext, holder.rlBottomBarRoot, holder.llBottomActionPack, holder.llBottomFootPack, holder.data, mChannelDetail,
					wrapper, shareLitener);
		}
	}

	/**
	 * 绑定通用view，最后调用updateBottomBarViews
	 */
	protected void updateView(final int position, final ViewHolder holder) {
		// Does nothing for a row without data. Listeners are set again on every bind, and because
		// they capture the reused holder, they read holder.data at click time.
		if (holder.data != null) {
			// cate drives several rules below: 6, 7 and 8 hide the text body, 7 shares a snapshot
			// of the punch card, and 8 shares a snapshot of the sticker view.
			int cate = holder.data.getCate();
			// register listenners
			if (holder.channelTextbarRela != null) {

				holder.channelTextbarRela.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						NBSEventTrace.onClickEvent(view);
						viewOnClick_textbarRela(holder);
					}
				});
			}

			if (holder.channelUserNiv != null) {

				holder.channelUserNiv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NBSEventTrace.onClickEvent(v);
						viewOnClick_channelUserNiv(holder);
					}
				});
			}
			if (holder.channelNiv != null) {
				holder.channelNiv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NBSEventTrace.onClickEvent(v);

						viewOnClick_channelUserNiv(holder);
					}
				});
			}

			// In court mode the court buttons get handlers and the reply container is hidden;
			// otherwise updateBottomView fills or hides the reply container.
			if(isShowingCourt()){
				if (holder.court_fold_btn != null) {
					holder.court_fold_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							NBSEventTrace.onClickEvent(v);
							viewOnClick_courtFold(holder);
						}
					});
				}

				if (holder.court_ignore_btn != null) {
					holder.court_ignore_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							NBSEventTrace.onClickEvent(v);
							viewOnClick_courtIgnore(holder);
						}
					});
				}

				if (holder.bottom_container != null) {
					holder.bottom_container.setVisibility(View.GONE);
				}

			}else{

				if(holder.bottom_container != null){
					updateBottomView(position, holder);
				}
			}




			// 单个用户的sense列表，显示频道名和频道头像，隐藏用户头像

			if (isShowingSingleUsersSenses()) {
				if (holder.userNameTv != null) {
					if (holder.data.channel!= null) {

						holder.userNameTv.setText(holder.data.channel.getName());
					} else {
						holder.userNameTv.setText("");
					}
				}

				if (holder.channelNiv != null) {
					holder.channelNiv.setVisibility(View.VISIBLE);

					// The channel icon URL requests a square image at CHANNEL_ICON_WIDTH converted
					// to pixels; without a channel the previous image is left.
					if (holder.data.channel != null) {
						int width = DisplayUtils.dip2px(mContext, CHANNEL_ICON_WIDTH);
						String avatarUrl = ImageUtils.formateImageUrl(
								holder.data.channel.getIcon(), width, width);
						holder.channelNiv.setImageUrl(avatarUrl, VolleyTool
								.getInstance(mContext).getmImageLoader());
					}
				}

				if (holder.channelUserNiv != null) {
					holder.channelUserNiv.setVisibility(View.GONE);
				}

			} else {

				if (holder.userNameTv != null) {
					if (holder.data.user != null) {

						holder.userNameTv.setText(holder.data.user.getUsername());
					} else {
						holder.userNameTv.setText("");
					}
				}

				if (holder.channelNiv != null) {
					holder.channelNiv.setVisibility(View.GONE);
				}
				if (holder.channelUserNiv != null) {

					if (holder.data.user != null) {
						// The avatar URL requests a square image at USER_AVATAR_WIDTH converted to
						// pixels.
						int width = DisplayUtils.dip2px(mContext, USER_AVATAR_WIDTH);

						String avatarUrl = ImageUtils.formateImageUrl(
								holder.data.user.getAvatar(), width, width);
						holder.channelUserNiv.setImageUrl(avatarUrl, VolleyTool
								.getInstance(mContext).getmImageLoader());
					}
					holder.channelUserNiv.setVisibility(View.VISIBLE);
				}

				// The first verified identity supplies the badge text and optional colors. With an
				// empty list or empty title the badge text is cleared and the badge hidden, so a
				// recycled row shows no badge from earlier data.
				if(isHasUserIdentity(holder)){
					ArrayList<IdentityDto> identityDtos = holder.data.user.meta.verified_identities;
					String identity_text = null;
					IdentityDto identityDto = null;
					if (identityDtos != null && identityDtos.size() > 0) {
						identityDto = identityDtos.get(0);
						
						identity_text = identityDtos.get(0).title;
					}
					if (StringUtils.isNotEmpty(identity_text)) {
						holder.userIdentifyTv.setText(identity_text);
						if (StringUtils.isNotEmpty(identityDto.color)) {
							holder.userIdentifyTv.setTextColor(Color.parseColor(identityDto.color));
						}
						if (StringUtils.isNotEmpty(identityDto.background_color)) {
							// The badge background is cast to GradientDrawable, so the badge
							// layout must give it a shape drawable; only its fill color is
							// changed.
							GradientDrawable drawable = (GradientDrawable) holder.userIdentifyTv.getBackground();  
							drawable.setColor(Color.parseColor(identityDto.background_color));
						}
						holder.userIdentifyTv.setVisibility(View.VISIBLE);
					}else{
						holder.userIdentifyTv.setText("");
						holder.userIdentifyTv.setVisibility(View.GONE);
					}
				}else if(holder.userIdentifyTv != null){
					holder.userIdentifyTv.setText("");
					holder.userIdentifyTv.setVisibility(View.GONE);
				}
			}
			
			// The name text opens the same target as the avatar.
			if (holder.userNameTv != null) {
				holder.userNameTv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NBSEventTrace.onClickEvent(v);
						viewOnClick_channelUserNiv(holder);
					}
				});
			}
			
			if (holder.updateTimeTv != null) {

				String createAt = holder.data.created_at;

				// A missing or empty created_at clears the text, so a reused row shows no earlier
				// time.
				if (createAt != null && !"".equals(createAt)) {
					holder.updateTimeTv.setText(StringUtils.formatTime(
							mContext, createAt));
				} else {
					holder.updateTimeTv.setText("");
				}
			}

			// Captured for the expand callback, which may scroll the list to this row.
			final int curPos = position;
			if (holder.moreRl != null) {
				// Court mode hides the more button but keeps its space.
				if(isShowingCourt()){
					holder.moreRl.setVisibility(View.INVISIBLE);
				}else{
					holder.moreRl.setVisibility(View.VISIBLE);
					holder.moreRl.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							NBSEventTrace.onClickEvent(v);
							// On the channel page the menu opens only when gotoRegister returns
							// true; elsewhere no login check runs here.
							if (mContext instanceof ChannelInfoActivity) {
								boolean isLogin = NotLoginUtils
										.gotoRegister((ChannelInfoActivity) mContext);
								if (!isLogin) {
									return;
								}
							}
							List<DialogUtils.DialogButton> list = getMoreButtons(holder);
							// An array of the exact size lets toArray fill it in place.
							DialogUtils.DialogButton[] array = new DialogUtils.DialogButton[list.size()];
							DialogUtils.showDialog(mContext,
									mContext.getString(R.string.tv_more), null,
									list.toArray(array));
						}
					});
				}
			}

			// sense正文
			if (holder.channelInfoContentTv != null) {
				// The expanded state is stored on the sense rather than the view, so the expand
				// call below restores each sense's own state on a recycled row.
				holder.channelInfoContentTv.setExpandedListener(new CollapsibleTextView.ExpandedCallBackListener(){
					@Override
					public void onExpanded(boolean isExpanded) {
						// Runs only when an expanded text collapses. If the top of the text is
						// above the status bar height plus 56, converted with dip2px, and the host
						// is a channel page, the list moves to this row.
						if (!isExpanded && holder.data.isExpanded) {
							// 不同于初始化的时候，处理scroll位置问题
							int[] loc = new int[2];
							holder.channelInfoContentTv.getLocationOnScreen(loc);
							int titleBarHeight = DisplayUtils.dip2px(mContext, DisplayUtils.getStatusBarHeight(mContext)+56);
							if (loc[1]<titleBarHeight && mContext instanceof ChannelInfoActivity) {
								((ChannelInfoActivity) mContext).selectItem(curPos);
							}
						}
						holder.data.isExpanded = isExpanded;
					}
				});
				// Text with links becomes clickable spans with a custom movement method. Other
				// text gets the arrow-key method, which replaces the link handling a recycled view
				// may still hold.
				if (StringUtils.haveLink(holder.data.getDisplayText())) {

					SameHandleClickListener sameHandleClickListener = new SameHandleClickListener();
					SpannableStringBuilder ssb = StringUtils
							.findLinkAndMakeClickable(
									holder.data.getDisplayText(),
									sameHandleClickListener);
					holder.channelInfoContentTv.setDesc(ssb, TextView.BufferType.SPANNABLE);
					holder.channelInfoContentTv.getTextView().setLinksClickable(true);
					holder.channelInfoContentTv.getTextView().setMovementMethod(new CustomMovementMethod());
				} else {
					holder.channelInfoContentTv.getTextView().setMovementMethod(ArrowKeyMovementMethod.getInstance());
					holder.channelInfoContentTv.setDesc(holder.data.getDisplayText(),
							TextView.BufferType.SPANNABLE);
				}
				holder.channelInfoContentTv.expand(holder.data.isExpanded);

			}
			// The divider and body show only when there is display text and cate is not 6, 7 or 8.
			if (!TextUtils.isEmpty(holder.data.getDisplayText())
					&& (7 != cate) && (8 != cate) && (6 != cate)) {
				if (holder.divideLineIv != null) {
					holder.divideLineIv.setVisibility(View.VISIBLE);
				}
				if (holder.channelInfoContentTv != null) {
					holder.channelInfoContentTv.setVisibility(View.VISIBLE);
				}

			} else {
				if (holder.divideLineIv != null) {
					holder.divideLineIv.setVisibility(View.GONE);
				}
				if (holder.channelInfoContentTv != null) {
					holder.channelInfoContentTv.setVisibility(View.GONE);
				}
			}
			// cate 6 hides the body. For any other cate the like line is hidden unless cate is 8
			// in a channel other than ids 100 and 1021842. For example, cate 8 in channel 100
			// hides it, while cate 8 in channel 5 leaves its visibility as it was.
			if (6 == cate) {
				if (holder.channelInfoContentTv != null) {
					holder.channelInfoContentTv.setVisibility(View.GONE);
				}
			} else if ((8 != cate || holder.data.channel.getId() == 100
					|| holder.data.channel.getId() == 1021842) && holder.likeLineIv != null) {
				holder.likeLineIv.setVisibility(View.GONE);
			}

			final View cardView = holder.punch_body;
			// Looked up on each bind; findViewById returns null when the layout has no sticker
			// view.
			final View stickerView =holder.convertView.findViewById(R.id.sticker_niv);
            // Shares nothing when the hosting channel page is private or the sense's channel has a
            // non-zero is_private. Otherwise the share dialog gets a snapshot of the punch card
            // for cate 7, of the sticker for cate 8, and no bitmap for any other cate.
            final View.OnClickListener shareSnapCallback = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSEventTrace.onClickEvent(view);
                    if ((mContext instanceof ChannelInfoActivity &&
                            ((ChannelInfoActivity) mContext).isChannelPrivate())
                            || (holder.data.channel!=null && holder.data.channel.is_private!=0)) {
                        return;
                    }
                    Bitmap senseBm = null;
                    if (7 == cate) {
                        cardView.setDrawingCacheEnabled(true);
                        senseBm = Bitmap.createBitmap(cardView.getDrawingCache());
                        cardView.setDrawingCacheEnabled(false);
                        // In card mode 2, any request already keyed to this row is stopped and the
                        // punch data is fetched. The first entry's content value1 becomes the
                        // sense photo before sharing. A NullPointerException along that path is
                        // ignored, and sharing still runs.
                        if (2 == holder.data.getCardChannelMod()) {
                            if (mHttp == null) {
                                mHttp = SameApplication.sameApp.mHttp
                                ;
                            }
                            mHttp.stopKeyedRequest(holder.uuid);
                            final Bitmap bitmap = senseBm;
                            mHttp.withKeyedRequest(holder.uuid, 60 * 1000,0).getDTO(String.format("/punch/%s", holder.data.id), SensePunchesDto.class, new HttpAPI.Listener<SensePunchesDto>() {
                                @Override
                                public void onSuccess(SensePunchesDto result, String message) {
                                    super.onSuccess(result, message);
                                    try {
                                        holder.data.photo =  result.getLastDaysPunches().get(0).content.value1;
                                    }
                                    catch (NullPointerException exp) {
                                    }
                                    ShareUtils.shareSenseByDialog(mContext,holder.data, bitmap);
                                }
                            });
                        } else {
                            ShareUtils.shareSenseByDialog(mContext,holder.data, senseBm);
                        }
                    } else if (8 == cate) {
                        stickerView.setDrawingCacheEnabled(true);
                        senseBm = Bitmap.createBitmap(stickerView.getDrawingCache());
                        stickerView.setDrawingCacheEnabled(false);
                        ShareUtils.shareSenseByDialog(mContext,holder.data, senseBm);
                    } else {
                        ShareUtils.shareSenseByDialog(mContext,holder.data, senseBm);
                    }

                }
            };
			// The bottom bar is bound last, with the share callback built above and no like
			// listener.
			updateBottomBarViews(holder,null, shareSnapCallback);
		}
	}


	/**
	 * Needs both a channel and an author. It then opens the author's senses in that channel and
	 * logs an analytics event with a fixed activity name.
	 */
	protected final void showUsersSenseInSpecificChannel(ViewHolder holder) {
		NewChannelInfoDetailChannelDto channelInfo = holder.data.channel;
		UserInfo user = holder.data.user;

		if (channelInfo != null && user != null) {
			CommonSenseFlowActivity.startUserSensesInChannel(mContext, user.getUserId(), channelInfo.getId(), channelInfo.getName(), channelInfo.getCate());

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("key_event_activity", "com.nortarix.android.activity.UserChannelInfoAdapter");
			MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", params);
		}
	}

	/**
	 * gotoRegister runs first and its result gates the navigation; the channel-name extra is null
	 * when the sense has no channel.
	 */
	protected final void gotoUserInfo(ViewHolder holder) {
		boolean isLogin = NotLoginUtils.gotoRegister(mContext);
		if (isLogin && holder.data.user != null) {
			Intent i = new Intent(mContext, UserInfoActivity.class);
			i.putExtra("user_id", String.valueOf(holder.data.user.getUserId()));
			i.putExtra("user_name", holder.data.user.getUsername());
			i.putExtra("channel_name", holder.data.channel != null ? holder.data.channel.getName() : null);
			mContext.startActivity(i);
		}
	}

	protected void viewOnClick_textbarRela(ViewHolder holder) {
		// Does nothing without a listener or data.
		if (mTextbarRelaListener != null && holder.data != null) {
			mTextbarRelaListener.onClick(holder.data);
		}
	}


	/** 
	 * 查看是否是第一次点赞我的音乐，是的话，显示引导对话框并且返回true表示需要放弃当前操作，否则返回false
	 */
	public boolean ensureIfNeedShowFirstMusicLikeDialog() {

		// Returns true only the first time per preference store. The flag is written before the
		// guide dialog opens, so later calls return false even if the guide was dismissed.
		boolean result = true;
		if (!PreferencesUtils.getPrefs(mContext).getBoolean("key_have_i_music_sense_like", false)) {
			PreferencesUtils.getPrefs(mContext).edit().putBoolean("key_have_i_music_sense_like", true).apply();
			// 第一次点赞 showGuideDialog
			List<String> images = new ArrayList<>(2);

			// Three drawable-based guide images are turned into URLs for the pager dialog.
			images.add(SimpleImagePagerAdapter.makeImageUrl(R.drawable.my_music_guide_1));
			images.add(SimpleImagePagerAdapter.makeImageUrl(R.drawable.my_music_guide_2)); 

			images.add(SimpleImagePagerAdapter.makeImageUrl(R.drawable.my_music_guide_3)); 
			DialogUtils.showGuidelineDialog(mContext, images);
		} else {
			// 已经点赞过，不需要显示引导
			result = false;
		}

		return result;
	}

	boolean isCollectableSense(ViewHolder holder){
		// True only for channel ids 100, 1021842, 1017474 or 1068778; false for a null holder,
		// data or channel.
		return holder!= null && holder.data !=null && holder.data.channel!=null && (holder.data.channel.getId() == 100 || holder.data.channel.getId() == 1021842 || holder.data.channel.getId() == 1017474 || holder.data.channel.getId() == 1068778);
	}
	protected boolean isHasUserIdentity(ViewHolder  holder) {
		// Requires the badge view and a verified-identities list on the author; the list may still
		// be empty, and updateView handles that case.
		return holder.userIdentifyTv != null && holder.data.user != null && holder.data.user.meta != null && holder.data.user.meta.verified_identities!=null ;
}
	protected void updateBottomView(int position, ViewHolder holder) {
        // The reply container shows only for a positive reply count. For example, a count of 0
        // hides it, and a count of 3 passes it to ReplyViewHelper to fill.
        if (holder.data.replies <= 0) {
            holder.bottom_container.setVisibility(View.GONE);
        }else{
            holder.bottom_container.setVisibility(View.VISIBLE);
            ReplyViewHelper.configSenseBottomContainer(position, holder.bottom_container, holder.data);
        }

	};
}
