/*
 * Builds the reply footer under a sense item: a divider, a clickable "all N comments" line, and a
 * text view that lists recent replies as tappable links. configSenseBottomContainer creates the
 * three child views on the first call and reuses them later, then sets text, visibility and
 * padding from the ChannelSenseDto. buildRecentReplyBriefString turns the reply list into spans
 * through appendToSpannableStringBuilder. Taps go out as same2.0 URLs, through SameUrlHandler or
 * the shared static listener.
 */
package com.nortarix.android.widget.sense;

import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.ReplyDto;
import com.nortarix.android.utils.BlackListUtils;
import com.nortarix.android.utils.SameHandleClickListener;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.chart.Utils;

import java.util.List;

public class ReplyViewHelper {
	
	static SameHandleClickListener sameHandleClickListener = new SameHandleClickListener();
	
	static View.OnClickListener onAllRepliesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NBSEventTrace.onClickEvent(v);
			// The sense comes from the view's tag, which configSenseBottomContainer sets on each
			// bind, so one listener serves every row.
			ChannelSenseDto sense = (ChannelSenseDto) v.getTag();
			if (sense != null) {
				SameUrlHandler.handleUrl(v.getContext(), Uri.parse("same2.0://comments?target_type=sense&target_id=" + sense.id), false);
			}
		}
	};

	@SuppressWarnings("deprecation")
	public static void configSenseBottomContainer(int position, LinearLayout bottom_container, ChannelSenseDto sense) {
		final int sideLine = (int) Utils.convertDpToPixel(13);
		final int sideLineSmall = (int) Utils.convertDpToPixel(8);
		final int sideLineReplies = (int) Utils.convertDpToPixel(6);
		final int main_color = bottom_container.getContext().getResources().getColor(R.color.text_sense);
		
		TextView totalReplyCountTv, recentReplyListTv;

		// Exactly three children means the divider (child 0) and both text views were added by an
		// earlier call; any other count adds a new set of three.
		if (bottom_container.getChildCount() == 3) {
			totalReplyCountTv = (TextView) bottom_container.getChildAt(1);
			recentReplyListTv = (TextView) bottom_container.getChildAt(2);
		} else {
			View divideLine = new View(bottom_container.getContext());
			divideLine.setBackgroundColor(divideLine.getContext().getResources().getColor(R.color.divide_line_for_sense));
			// The divider height is held to at least 1 px, since 0.5 dp truncates to 0 on screens
			// where one dp is under 2 px.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, (int) Utils.convertDpToPixel(0.5f)));
			params.setMargins(sideLine, 0, sideLine, 0);
			bottom_container.addView(divideLine, params);

			totalReplyCountTv = new TextView(bottom_container.getContext());
			totalReplyCountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			totalReplyCountTv.setPadding(sideLine, sideLineSmall, sideLine, 0);
			totalReplyCountTv.setTextColor(bottom_container.getResources().getColorStateList(R.color.txt_main_lightgray_clickable));
			totalReplyCountTv.setOnClickListener(onAllRepliesClickListener);
			bottom_container.addView(totalReplyCountTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			recentReplyListTv = new TextView(bottom_container.getContext());
			recentReplyListTv.setPadding(sideLine, sideLineSmall, sideLine, sideLineSmall);
			recentReplyListTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			recentReplyListTv.setTextColor(main_color);
			bottom_container.addView(recentReplyListTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		totalReplyCountTv.setTag(sense);
		totalReplyCountTv.setText(String.format("所有 %d 条评论", sense.replies));

		List<ReplyDto> recent_replies = sense.recent_replies;
		int recent_reply_count = recent_replies == null ? 0 : recent_replies.size();
		// The count line shows only when there are more replies than the recent list holds: 5
		// replies with 3 recent shows it, 3 with 3 hides it. The recent count is taken before the
		// blacklist filter runs.
		totalReplyCountTv.setVisibility(sense.replies > recent_reply_count ? View.VISIBLE : View.GONE);

		if (recent_reply_count == 0) {
			recentReplyListTv.setVisibility(View.GONE);
		} else {
			recentReplyListTv.setText(buildRecentReplyBriefString(recent_replies, main_color), TextView.BufferType.SPANNABLE);
			recentReplyListTv.setVisibility(View.VISIBLE);
			recentReplyListTv.setLinksClickable(true);
			// LinkMovementMethod is what lets the URL spans respond to taps.
			recentReplyListTv.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		if(totalReplyCountTv.getVisibility() == View.VISIBLE){
			int left = totalReplyCountTv.getPaddingLeft();
			int right = totalReplyCountTv.getPaddingRight();
			int top = totalReplyCountTv.getPaddingTop();
			
			// With no recent list below it, the count line gets a 6 dp bottom padding; otherwise
			// its bottom padding is 0 and the list's top padding makes the gap.
			if(recentReplyListTv.getVisibility() == View.GONE){
				totalReplyCountTv.setPadding(left, top, right, sideLineReplies);
			}else{
				totalReplyCountTv.setPadding(left, top, right, 0);
			}
		}
	}

	private static SpannableStringBuilder buildRecentReplyBriefString(List<ReplyDto> recent_replies, int baseColor) {
		recent_replies = BlackListUtils.filterBlackUserReplies(SameApplication.sameApp, recent_replies);
		SpannableStringBuilder builder = new SpannableStringBuilder();
		int smallTextSize = Utils.convertSpToPixel(12);
		int normalTextSize = Utils.convertSpToPixel(14);

		String userName, replyContent;
		long userId;
		// The list is walked from last to first, so replies appear in reverse order; idx 0 is
		// written last and is the only one with no newline after it.
		for (int idx = recent_replies.size() - 1; idx > -1; idx--) {
			ReplyDto reply = recent_replies.get(idx);
			boolean isLastReply = (idx <= 0);

			userName = reply.user == null ? "" : reply.user.username;
			userName = userName == null ? "" : userName;

			// Without a user object, the id falls back to the reply's own user_id.
			userId = reply.user == null ? reply.user_id : reply.user.getUserId();

			replyContent = reply.content;
			replyContent = replyContent == null ? "" : replyContent;

			// Content that has a newline or runs over 50 chars has each whitespace run, the
			// full-width space included, collapsed to one space. If it is still over 50, it is cut
			// to 47 chars plus "...", which gives exactly 50.
			if (replyContent.contains("\n") || replyContent.length() > 50) {
				replyContent = replyContent.replaceAll("[\\s\\n\\t\\r　]+", " ");
				if (replyContent.length() > 50) {
					replyContent = replyContent.substring(0, 47) + "...";
				}
			}
			
			if (userName.length() > 0) {
				appendToSpannableStringBuilder(builder, userName, new StringUtils.URLSpanNotUnderLine("same2.0://user/" + userId, sameHandleClickListener, smallTextSize, true, baseColor, 0),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The leading space parts the name from the content only when a name was written.
				replyContent = " " + replyContent;
			}
			if (replyContent.length() > 0) {
				appendToSpannableStringBuilder(builder, replyContent, new StringUtils.URLSpanNotUnderLine("same2.0://comments?target_type=" + reply.target_type + "&target_id=" + reply.target_id, sameHandleClickListener, smallTextSize, false, baseColor, 0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (!isLastReply) {
				// The newline between replies gets its own span with no click listener, sized at
				// 14 sp instead of the 12 sp used for the names and content.
				appendToSpannableStringBuilder(builder, "\n", new StringUtils.URLSpanNotUnderLine("same2.0://placeholder/", null, normalTextSize, false, baseColor, 0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}

		return builder;
	}

	private static void appendToSpannableStringBuilder(SpannableStringBuilder spannableStringBuilder, String string, Object object, int what) {
		if(spannableStringBuilder==null||string==null){
			return;
		}
		int currentPosition = spannableStringBuilder.length();
		int stringLength = string.length();
		spannableStringBuilder.append(string);
		// A null builder or string is skipped silently; SPAN_EXCLUSIVE_EXCLUSIVE holds each span
		// to exactly the text just appended, so later appends don't extend it.
		spannableStringBuilder.setSpan(object, currentPosition, currentPosition + stringLength, what);
	}
}
