/*
 * Binds a channel's sense list in which pending post drafts fill the first rows and loaded senses
 * follow. getView sends positions below the draft count to getDraftView, which shows the preview,
 * the send progress and the cancel or resend controls that reach SendDraftService by queuing
 * handler processors. Later positions are shifted by the draft count and drawn by the creator
 * chosen for each sense, and each sense's id is recorded in mSenseViewIdSet for postSendViewId.
 * With no senses, position 0 shows an empty-state row. getItem uses the same drafts-then-senses
 * order.
 */
package com.nortarix.android.adapter;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelDetailTabContentDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.PostDraftBean;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.SendDraftService;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.widget.DraftProgressBar;
import com.nortarix.android.widget.music.MusicWidgetView;
import com.nortarix.android.widget.sense.CommonSenseViewCreator;

/**
 * 显示普通的Content的sense的Adapter
 */
public class ChannelInfoDetailAdapter extends ChannelInfoBaseAdapter {
	/**
	 * Caches the child views of a draft row and is stored as the row's tag, so a recycled row
	 * skips the lookups; getDraftView checks the tag's type because sense rows from the creators
	 * are recycled through the same list.
	 */
	static class DraftViewHolder {
		FrameLayout mSensePreview; // preview frame
		ImageView mSensePreviewIv;
		NetworkImageView mSensePreviewNiv;
		TextView mSenseCancelSendingTv; // cancel send
		TextView mSenseSendingTv; //sending
		TextView mSenseSendFailedTv; // send failed
		TextView mSenseResendTv; // resend
		DraftProgressBar mSenseSendingProgressBar; // progressbar
		View mSenseIndicatorFailed; // red indicator for send failed
		TextView mSensePreviewTv; // show preview title if has
	}


	public static final int KEY_TYPE = R.string.key_type;
	public static final int KEY_VIEW_HOLDER = R.string.key_view_holder;
	
	public static final String TYPE_UNKNOW = "-1";

	public static final int MOVIE_COVER_WIDTH = 134;
    public static final int SONG_COVER_WIDTH = 150; // height == 150
    public static final int USER_AVATAR_WIDTH = 33;
    public static final int CHANNEL_ICON_WIDTH = 44;
    public static final int SAVE_MONEY_PRODUCT_ICON_WIDTH = 55;
	
	private static final String TAG = "ChannelInfoDetailAdapter";

	
    private int mCurDeletePos = -1;
    private View mCurDeleteParentView = null;
    private MediaPlayWorker mAudioWorker;
    private LayoutInflater mInflater;
	/**
	 * Tab data whose empty description becomes the empty-row text when the host is a
	 * ChannelInfoActivity; the four-argument constructor passes null, and that text is then left
	 * unset.
	 */
	private ChannelDetailTabContentDto mTabContent;

	public ChannelInfoDetailAdapter(CommonSenseViewCreator.SenseListOwner owner, ChannelDetailDto channelDetail,
									MusicWidgetView music, HttpAPI.HttpAPIShortcuts httpApi,
									ChannelDetailTabContentDto channelTabContent) {
		super(owner, channelDetail, music, httpApi);
        mInflater = LayoutInflater.from(mContext);
		mTabContent = channelTabContent;
	}
    public ChannelInfoDetailAdapter(CommonSenseViewCreator.SenseListOwner owner,ChannelDetailDto channelDetail, MusicWidgetView music, HttpAPI.HttpAPIShortcuts httpApi,
                                    ChannelDetailTabContentDto channelTabContent,ChannelSenseDto.Empty dto){
        super(owner,channelDetail,music,httpApi);
        mInflater = LayoutInflater.from(mContext);
        mTabContent = channelTabContent;
		// A supplied Empty dto is used unchanged for the empty row, so getView skips the text and
		// category it would otherwise take from the hosting activity.
		mEmptyDto = dto;
    }
	public ChannelInfoDetailAdapter(CommonSenseViewCreator.SenseListOwner owner,ChannelDetailDto channelDetail, MusicWidgetView music, HttpAPI.HttpAPIShortcuts httpApi) {
		// Delegates with no tab content, so the empty row gets no tab-specific description.
		this(owner, channelDetail, music, httpApi, null);
	}

	@Override
	public Object getItem(int position) {
		// Drafts come first, then senses shifted by the draft count: with 2 drafts, position 1
		// returns mDrafts.get(1) and position 3 returns mItems.get(1); the result is null when
		// neither list applies.
		Object o = null;
		if(null != mDrafts && position < mDrafts.size()) {
			o = mDrafts.get(position);
		}else if (null != mItems){
			o = mItems.get(position - (mDrafts == null ? 0 : mDrafts.size()));
		}
		return o;
	}

	@Override
	public long getItemId(int id) {
		// The position itself is the id, so ids shift when a draft row is removed.
		return id;
	}

	/**
	 * draftPos indexes mDrafts directly; getView passes the list position unshifted because drafts
	 * fill the first rows.
	 */
	View getDraftView(final int draftPos, View convertView, ViewGroup parent) {
		DraftViewHolder holder;
		// A new row is inflated when there is nothing to recycle or when the recycled row carries
		// another holder type, such as a sense view from a creator.
		if(convertView == null 
				|| convertView.getTag() == null
				|| !(convertView.getTag() instanceof DraftViewHolder)) {
			convertView = mInflater.inflate(R.layout.layout_sense_draft_item, null);
			holder = new DraftViewHolder();
			holder.mSensePreview = (FrameLayout)convertView.findViewById(R.id.draft_preview);
			holder.mSensePreviewIv = (ImageView)convertView.findViewById(R.id.draft_preview_iv);
			holder.mSensePreviewNiv = (NetworkImageView)convertView.findViewById(R.id.draft_preview_niv);
			holder.mSenseCancelSendingTv = (TextView)convertView.findViewById(R.id.sense_cancel_sending_tv);
			holder.mSenseSendingTv = (TextView)convertView.findViewById(R.id.sense_sending_tv);
			holder.mSenseSendFailedTv = (TextView)convertView.findViewById(R.id.sense_send_failed_tv);
			holder.mSenseResendTv = (TextView)convertView.findViewById(R.id.sense_re_send_tv);
			holder.mSensePreviewTv = (TextView)convertView.findViewById(R.id.draft_preview_title_tv);
			holder.mSenseIndicatorFailed = convertView.findViewById(R.id.sense_indicator_failed);
			holder.mSenseSendingProgressBar = (DraftProgressBar) convertView.findViewById(R.id.sense_indicator_sending);
			convertView.setTag(holder);
		} else {
			holder = (DraftViewHolder)convertView.getTag();
		}
		// The progress bar is restarted on every bind with the draft's random_id and the channel
		// category, or -1 when there is no channel detail.
		final PostDraftBean entity = mDrafts.get(draftPos);
		// start sending
		holder.mSenseSendingProgressBar.start(entity.random_id, mChannelDetail != null ? mChannelDetail.getCate() : -1);
		
		// 处理预览图
		if(!TextUtils.isEmpty(entity.preview_pic)) {
			// A preview that does not start with http is treated as a local file path and decoded
			// as a square at the draft preview dimension; otherwise it loads through Volley's
			// image loader. Both image views are toggled each time because a recycled row may have
			// shown the other kind.
			if(!entity.preview_pic.startsWith("http")) {
				int picwidth = (int)(SameApplication.getAppContext().getResources().getDimension(R.dimen.sense_draft_preview_size));
				holder.mSensePreviewIv.setImageBitmap(ImageUtils.decodeBitmapFromFile(entity.preview_pic, null, true, picwidth, picwidth));
				holder.mSensePreviewNiv.setVisibility(View.GONE);
				holder.mSensePreviewIv.setVisibility(View.VISIBLE);
				
			} else {
				holder.mSensePreviewNiv.setImageUrl(entity.preview_pic, VolleyTool.getInstance(SameApplication.sameApp).getmImageLoader());
				holder.mSensePreviewNiv.setVisibility(View.VISIBLE);
				holder.mSensePreviewIv.setVisibility(View.GONE);
			}
			holder.mSensePreview.setVisibility(View.VISIBLE);
		} else {
			holder.mSensePreview.setVisibility(View.GONE);
		}
		
		// 处理预览title
		if(!TextUtils.isEmpty(entity.preview_title)) {
			holder.mSensePreviewTv.setVisibility(View.VISIBLE);
			holder.mSensePreviewTv.setText(entity.preview_title);
		} else {
			holder.mSensePreviewTv.setVisibility(View.GONE);
		}
		
		// The random_id tag is read at click time, so the message carries the id of the draft this
		// row was last bound to.
		holder.mSenseCancelSendingTv.setTag(entity.random_id);
		holder.mSenseCancelSendingTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				NBSEventTrace.onClickEvent(v);
		        SendDraftService.addHandlerProcessor(new SendDraftService.HandlerProcessor() {
		            @Override
		            public void procceed(Handler handler) {
		                // The service's handler receives MSG_REMOVE_TASK with arg1
		                // TYPE_SET_CANCEL_RANDOM_ID and the draft's random_id as obj.
		                handler.sendMessage(handler.obtainMessage(
		                		SendDraftService.MSG_REMOVE_TASK, 
		                		SendDraftService.TYPE_SET_CANCEL_RANDOM_ID, 
		                        -1, (String)v.getTag()));
		            }
		        });
		        // The draft is removed locally at the position captured at bind time, with a guard
		        // against an index past the end, and the list is then redrawn so later rows shift
		        // up.
		        if(null != mDrafts && mDrafts.size() > 0 && mDrafts.size() > draftPos) {
		            mDrafts.remove(draftPos);
		            notifyDataSetChanged();
		        }
			}
		});
		
		// 处理resend的情况
		if(entity.is_failed != 0){
			holder.mSenseSendingTv.setVisibility(View.GONE);
			holder.mSenseSendFailedTv.setVisibility(View.VISIBLE);
			holder.mSenseSendingProgressBar.setVisibility(View.GONE);
			holder.mSenseIndicatorFailed.setVisibility(View.VISIBLE);
			holder.mSenseResendTv.setVisibility(View.VISIBLE);
			holder.mSenseResendTv.setTag(entity.random_id);
			holder.mSenseResendTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					NBSEventTrace.onClickEvent(v);
					// The row switches back to the sending look and the progress bar restarts
					// before the retry is queued, so the feedback does not wait on the service.
					holder.mSenseSendingTv.setVisibility(View.VISIBLE);
					holder.mSenseSendFailedTv.setVisibility(View.GONE);
					holder.mSenseSendingProgressBar.setVisibility(View.VISIBLE);
					holder.mSenseSendingProgressBar.start(entity.random_id, mChannelDetail != null ? mChannelDetail.getCate() : -1);
					holder.mSenseIndicatorFailed.setVisibility(View.GONE);
					holder.mSenseResendTv.setVisibility(View.GONE);
					SendDraftService.addHandlerProcessor(new SendDraftService.HandlerProcessor() {
						@Override
						public void procceed(Handler handler) {
							// MSG_RETRY_TASK carries only the random_id read from the resend
							// button's tag.
							handler.sendMessage(handler.obtainMessage(
									SendDraftService.MSG_RETRY_TASK, -1, 
									-1, (String)v.getTag()));
						}
					});
				}
			});
		} else {
			// A draft that is still sending shows its text and progress bar; each failure view is
			// hidden explicitly because the row may be recycled from a failed draft.
			holder.mSenseSendingTv.setVisibility(View.VISIBLE);
			holder.mSenseSendFailedTv.setVisibility(View.GONE);
			holder.mSenseSendingProgressBar.setVisibility(View.VISIBLE);
			holder.mSenseIndicatorFailed.setVisibility(View.GONE);
			holder.mSenseResendTv.setVisibility(View.GONE);
		}
        // set padding bottom
        if(draftPos == (mDrafts.size() - 1 )) {
        	// 是草稿列表中的最后一行,设置个padding
            final float scale = this.mContext.getResources().getDisplayMetrics().density;
            // Only the last draft row gets a 5dp bottom gap, converted to px with rounding:
            // density 2.0 gives (int)(10 + 0.5) = 10 px and density 1.5 gives (int)(7.5 + 0.5) = 8
            // px. Other rows reset to zero because the view may be recycled.
            int padding = (int) (5 * scale + 0.5f);
            convertView.setPadding(0, 0, 0, padding);
        } else {
            convertView.setPadding(0,0,0,0);
        }
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// 判断是否需要显示草稿
		View view = null;
		// Positions below the draft count are drafts, and the rest are shifted so that the first
		// sense becomes position 0.
		if(null != mDrafts && mDrafts.size() > 0 && position < mDrafts.size()) {
			return getDraftView(position, convertView, parent);
		}
		
		if (mDrafts != null) {
			position -= mDrafts.size();
		}
		
		// 如果不是空的数据,统一在这里处理
        if((mItems != null && mItems.size() > position) || position != 0) {
            // The sense branch runs when a sense exists at the shifted position or the position is
            // nonzero; only position 0 with a null or empty mItems falls through to the
            // empty-state row.
            ChannelSenseDto info = mItems.get(position);
         	if(null != mSenseViewIdSet && null != info) {
        		// The id is recorded as a string for postSendViewId each time the sense is drawn.
        		mSenseViewIdSet.add(""+info.id);
        	}
            view = mCreators.getCreator(info).getView(position, info, convertView, parent);

            if(position == 0) {
                // 是spinner列表中的第一行,设置个padding
                final float scale = this.mContext.getResources().getDisplayMetrics().density;
                // The first sense row gets a 5dp top gap, computed like the draft padding; other
                // rows reset to zero because a creator may hand back a padded recycled view.
                int padding = (int) (5 * scale + 0.5f);
                view.setPadding(0, padding, 0, 0);
            } else {
            	view.setPadding(0,0,0,0);
            }
            return view;
        }

        // 返回Empty view
        ChannelSenseDto.Empty info;
        // Without a supplied Empty dto the text depends on the host: profile screens use the
        // profile empty string, and a ChannelInfoActivity adds its category and content type plus
        // the tab's empty description when present. Any other host leaves the fields at their
        // defaults.
        if(null == mEmptyDto) {
        	info = new ChannelSenseDto.Empty();
			if(mContext instanceof UserInfoActivity || mContext instanceof NewHomepageActivity) {
				info.text = mContext.getString(R.string.empty_content_profile);
		    } else if(mContext instanceof ChannelInfoActivity){
		    	ChannelInfoActivity activity = (ChannelInfoActivity) mContext;
		    	info.specialCate = activity.getCate();
		    	info.specialType = activity.getContenttType();
		    	if(mTabContent != null && mTabContent.getEmpty_description() != null) {
		    		info.text = mTabContent.getEmpty_description();
		    	}
		    }
        }else{
        	info = mEmptyDto;
        }
        // The empty dto goes through the same creator lookup as senses, so its layout comes from
        // mCreators.
        CommonSenseViewCreator creator = mCreators.getCreator(info);
        view = creator.getView(position, info, convertView, parent);
        return view;
	}
	
	/**
	 * 提交浏览的sense 的 Id
	 */
	@Override
	public void postSendViewId() {
		// Queues a POST_SENSE_VIEW_ID_TASK whose obj is the mSenseViewIdSet object filled in
		// getView.
		SendDraftService.addHandlerProcessor(new SendDraftService.HandlerProcessor() {
			@Override
			public void procceed(Handler mTaskHandler) {
				mTaskHandler.sendMessage(mTaskHandler.obtainMessage(
						SendDraftService.POST_SENSE_VIEW_ID_TASK, 11,
						-1, mSenseViewIdSet));
			}
		});
	}
	
	public int getCurDeletePos() {
		return mCurDeletePos;
	}
	
	public View getCurDeleteView() {
		return mCurDeleteParentView;
	}
	
	public void stopPlayAudio() {
		// Stops only when a worker exists and is playing; otherwise it does nothing.
		if(null != mAudioWorker && mAudioWorker.isPlaying()) {
			mAudioWorker.stopPlay();
		}
	}
	
	@Override
	public void release() {
		// Release only requests a garbage collection; no lists or listeners are cleared here.
		System.gc();
	}
}
