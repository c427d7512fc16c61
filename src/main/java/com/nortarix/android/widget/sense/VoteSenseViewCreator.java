/*
 * Builds the list item for a vote post: an optional square photo, a title and up to four progress
 * rows, one per choice, each placed by the choice's 1-based order. updateView binds the photo and
 * the vote and then hands off to the base class. Before the user has voted, rows show only the
 * choice titles; afterwards each row shows its share of the total, with a distinct colour for the
 * chosen row. Tapping a row while no choice is stored updates the shared VoteInfoDto in place,
 * recolours and animates the rows, posts a footer-refresh event and sends the vote to the server,
 * so later taps do nothing.
 */
package com.nortarix.android.widget.sense;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.ImageViewActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChoicesItemDto;
import com.nortarix.android.bean.VoteInfoDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.NotLoginUtils;
import com.nortarix.android.utils.VoteColorUtils;
import com.nortarix.android.widget.ProgressRelativeLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 投票
 */
public class VoteSenseViewCreator extends CommonSenseViewCreator {
	private static final String TAG = VoteSenseViewCreator.class
			.getSimpleName();

	@Override
	protected int getClassCate() {
		return 6;
	}

	@Override
	protected int getClassViewResId() {
		return R.layout.channel_info_listview_item_vote;
	}

	@Override
	protected void configNewViewHolder(ViewHolder holder,
			FrameLayout convertView) {
		// The base class binds the shared views first; the vote-specific views are then looked up
		// once and kept on the holder so updateView need not search for them again.
		super.configNewViewHolder(holder, convertView);

		holder.photoNiv = (NetworkImageView) convertView
				.findViewById(R.id.photo);
		holder.photoDivideLine = (ImageView) convertView
				.findViewById(R.id.photo_divide_line);
		holder.voteTitleTv = (TextView) convertView
				.findViewById(R.id.vote_title);
		holder.progressLayout1 = (ProgressRelativeLayout) convertView
				.findViewById(R.id.progressLayout1);
		holder.progressLayout2 = (ProgressRelativeLayout) convertView
				.findViewById(R.id.progressLayout2);
		holder.progressLayout3 = (ProgressRelativeLayout) convertView
				.findViewById(R.id.progressLayout3);
		holder.progressLayout4 = (ProgressRelativeLayout) convertView
				.findViewById(R.id.progressLayout4);
	}

	@Override
	protected void updateView(int position, final ViewHolder holder) {
		// Returning true consumes the long press, so it does not also count as a click that opens
		// the image viewer.
		holder.photoNiv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				checkDownloadableAndDownloadImage(holder, (ImageView) v);

				return true;
			}
		});
		updatePhoto(holder);

		
		// With no media there is no vote to show, so only the photo and the base class's views are
		// bound.
		if (holder.data.media != null) {
			final VoteInfoDto voteInfo = holder.data.media.getVote();
			// 0 means the user has not voted yet; otherwise it holds the order of the chosen
			// choice, as set in the click handler below.
			int myChoice = voteInfo.getMy_choice(); // 我选中的项

			holder.voteTitleTv.setText(voteInfo.getTitle()); // 标题

			final ArrayList<ProgressRelativeLayout> progressLayoutList = new ArrayList<ProgressRelativeLayout>();
			progressLayoutList.add(holder.progressLayout1);
			progressLayoutList.add(holder.progressLayout2);
			progressLayoutList.add(holder.progressLayout3);
			progressLayoutList.add(holder.progressLayout4);
			// All four rows are hidden first because a vote may have fewer than four choices; only
			// rows matching a choice are shown again in the loop.
			for (ProgressRelativeLayout layout : progressLayoutList) {
				layout.setDivideLineVisibility(View.GONE);
				layout.setVisibility(View.GONE);
			}
			// 根据 myChoice 更新 viewTextcolor
			updateTextColor(progressLayoutList, myChoice);

			final List<ChoicesItemDto> choicesList = voteInfo.getChoices();
			if (choicesList != null && choicesList.size() > 0) {
				int total = voteInfo.getTotal();

				for (int i = 0; i < choicesList.size(); i++) {
					final ChoicesItemDto choiceItem = choicesList.get(i);
					final int order = choiceItem.getOrder();
					final int votes = choiceItem.getVotes();
					int percent = 0;

					// if total == 0,then the percent equals 0
					if(myChoice != 0 && total != 0){
						// Percentages are truncated, e.g. 3 votes of 8 gives 37.5, shown as 37%;
						// they stay 0 before voting or when the total is 0.
						percent = (int) ((votes / Double.valueOf(total)) * 100);
					}

					// Order is 1-based, so order 1 maps to progressLayout1 at index 0.
					final ProgressRelativeLayout progressLayout = progressLayoutList
							.get(order - 1);
					
					progressLayout.setVisibility(View.VISIBLE);
					progressLayout.setDivideLineVisibility(View.VISIBLE);
					progressLayout.setContentText(choiceItem.getTitle());
					
					int titleLen = 0;
					if(voteInfo != null && voteInfo.getTitle() != null){
						titleLen = voteInfo.getTitle().length();
					}
					// Both colour sets come from VoteColorUtils, keyed on the title length, so
					// every row of one vote uses the same palette.
					final Integer myChoiceColor = VoteColorUtils.getMyVoteColor(titleLen);
					final Integer[] otherColor = VoteColorUtils.getOtherVoteColor(titleLen);

					// Before voting, the row shows no percentage and an empty bar.
					if (myChoice == 0) {
						progressLayout.setPercentTextVisibility(View.GONE);
						progressLayout.updateProgress(0);
					} else {
						// After voting, only the row whose order equals the choice count keeps its
						// divider line.
						if (order != choicesList.size()) {
							progressLayout.setDivideLineVisibility(View.GONE);
						}

						progressLayout.setPercentText(percent + "%");
						progressLayout
								.setPercentTextVisibility(View.VISIBLE);
						progressLayout.updateProgress(percent);

						if (myChoice == order) {
							
							progressLayout.setProgressDrawableRes(myChoiceColor);
						} else {
							// Other rows take colours in wrap-around order after the chosen one;
							// with 4 choices and myChoice 2, order 3 gets index 0, order 4 gets 1
							// and order 1 gets 2.
							int colorPos = (order - myChoice - 1 + choicesList.size())
									% choicesList.size();
							
							progressLayout.setProgressDrawableRes(otherColor[colorPos]);
						}
					}
					
					progressLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View controalView) {
							NBSEventTrace.onClickEvent(controalView);
							
							if( mContext instanceof ChannelInfoActivity ){
								
								// The login check runs only when hosted in ChannelInfoActivity;
								// gotoRegister reports whether the user is logged in, and the tap
								// is dropped if not.
								boolean isLogin = NotLoginUtils.gotoRegister((ChannelInfoActivity) mContext);
								if( !isLogin ) return;
							}
							
							// Voting happens once: my_choice is set below, so later taps on any
							// row skip all of this.
							if (voteInfo.getMy_choice() == 0) {
								// Rows are recoloured with the same wrap-around rule as above, now
								// taking the tapped order as the chosen one.
								for (int i = 1; i <= choicesList.size(); i++) {
									if (order == i) {
										
										progressLayoutList.get(i - 1)
												.setProgressDrawableRes(myChoiceColor);
									} else {
										int colorPos = (i - order - 1 + choicesList
												.size()) % choicesList.size();
										
										progressLayoutList.get(i - 1)
										.setProgressDrawableRes(otherColor[colorPos]);
									}
									if (i != choicesList.size()) {
										progressLayoutList.get(i - 1)
												.setDivideLineVisibility(
														View.GONE);
									}
								}
								// 给本地数据初始化
								voteInfo.setMy_choice(order);
								// The local counts are raised before the percentages below are
								// computed, so they include the new vote, e.g. total 7 becomes 8.
								voteInfo.setTotal(voteInfo.getTotal() + 1);
								choiceItem.setVotes(choiceItem.getVotes() + 1);

								// 更新底部
								EventBus.getDefault().post(
										new SenseFootView.SenseFootDataChangeEvent("vote",holder.data.id));
								
								// The first two rows are always animated; e.g. 4 of 8 votes
								// animates to 50.
								int per1 = (int) ((choicesList.get(0).getVotes() / Double.valueOf(voteInfo.getTotal())) * 100);
								holder.progressLayout1.playProgressAnimation(per1);
								int per2 = (int) ((choicesList.get(1).getVotes() / Double.valueOf(voteInfo.getTotal())) * 100);
								holder.progressLayout2.playProgressAnimation(per2);
								
								int choiceSize = choicesList.size();
								// The third and fourth rows are animated only when those choices
								// exist.
								if(choiceSize >= 3){
									int per3 = (int) ((choicesList.get(2).getVotes() / Double.valueOf(voteInfo.getTotal())) * 100);
									holder.progressLayout3.playProgressAnimation(per3);
								}
								if(choiceSize >= 4){
									int per4 = (int) ((choicesList.get(3).getVotes() / Double.valueOf(voteInfo.getTotal())) * 100);
									holder.progressLayout4.playProgressAnimation(per4);
								}

								// 根据 myChoice 更新 viewTextcolor
								updateTextColor(progressLayoutList, order);

								
								// The request is sent after the local state is updated, so the
								// screen shows the vote without waiting for the server.
								mHttp.postEmptyDTOTransparent(String
										.format("/sense/%s/vote",
												holder.data.id), mHttp.map("choice_order",
														String.valueOf(order)), null);
							}
						}
					});
				}// end for
			}


		}

		// The base class binds its shared views after the vote-specific ones.
		super.updateView(position, holder);
	}

	/**
	 * 根据 myChoice 更新 viewTextcolor
	 * 
	 * @param myChoice
	 */
	private void updateTextColor(
			ArrayList<ProgressRelativeLayout> progressLayoutList, int myChoice) {
		// After a vote, every row gets dark gray content text and divide-line-coloured percent
		// text, and the chosen row is then overridden with dark2_color for both. Before a vote,
		// only the content text is set, to blue.
		int defaultColor = 0;
		int percentTextColor =  mContext.getResources().getColor(R.color.divide_line_for_channel);
		int contentTextcolor = mContext.getResources().getColor(R.color.dark_gray);
		for (int i = 0; i < progressLayoutList.size(); i++) {
			if (myChoice != 0) {

				progressLayoutList.get(i)
						.setContentTextColor(contentTextcolor);
				progressLayoutList.get(i).setPercentTextColor(
						percentTextColor);
				defaultColor = mContext.getResources().getColor(
						R.color.dark2_color);
				// Rows are matched by i + 1 because choice orders are 1-based.
				if (myChoice == i + 1) {
					progressLayoutList.get(i).setPercentTextColor(
							defaultColor);
					progressLayoutList.get(i).setContentTextColor(defaultColor);
				}
			} else {
				contentTextcolor = mContext.getResources().getColor(R.color.text_blue);
				progressLayoutList.get(i).setContentTextColor(contentTextcolor);
			}
		}
	}

	private void updatePhoto(final ViewHolder holder) {
		String photo = holder.data.photo;

		// A null or empty photo hides both the image and its divider.
		if (photo == null || "".equals(photo))
		{
			
			holder.photoNiv.setVisibility(View.GONE);
			holder.photoDivideLine.setVisibility(View.GONE);
		}
		else {
			int  spacepx = DisplayUtils.dip2px(mContext, 0);  //0
			int width = SameApplication.sameApp.getScreenWidth();
			// The screen width is cached app-wide; when the cache is still 0 it is read once from
			// the display metrics, and a failure is only printed, leaving it at 0.
			if(width == 0)
			{
				try {
					DisplayMetrics dm = new DisplayMetrics();
					mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
					SameApplication.sameApp.setScreenWidth(dm.widthPixels);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			width = SameApplication.sameApp.getScreenWidth();
			
			String photoUrl    = holder.data.photo;
			// A non-zero width requests a square image sized to the screen; with width 0 the
			// original URL is loaded as is.
			if(width != 0)
			{
				width = width - spacepx;
				photoUrl = ImageUtils.formateImageUrl(
					holder.data.photo, width, width);
			}			
			
			try {
				// The view is sized as a square of the same width as the requested image.
				ViewGroup.LayoutParams  layoutParam = holder.photoNiv.getLayoutParams();
				layoutParam.width = width;
			    layoutParam.height = width;
			    
				holder.photoNiv.setMaxWidth(width);
				holder.photoNiv.setMaxHeight(width);
				holder.photoNiv.setAdjustViewBounds(true);
			  holder.photoNiv.setImageUrl(photoUrl, VolleyTool
					.getInstance(mContext).getmImageLoader());	
			  
			} catch (Exception e) {
				e.printStackTrace();
			}
			

			
			// The full-screen viewer receives the original photo URL, not the resized one.
			final String photoUrlTemp = holder.data.photo;
			holder.photoNiv.setVisibility(View.VISIBLE);
			holder.photoNiv.setDefaultImageResId(R.drawable.placeholder_img);
			holder.photoDivideLine.setVisibility(View.VISIBLE);
			holder.photoNiv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					Intent i = new Intent(mContext, ImageViewActivity.class);
					i.putExtra("url", photoUrlTemp);
					// The poster's user id is passed as a string extra.
					i.putExtra("user_id", "" + holder.data.user.getUserId());
					mContext.startActivity(i);
				}
			});
		}
	}

}
