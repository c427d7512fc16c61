/*
 * Renders a flat list of vote notices in which each entry is either a section header or a notice
 * row, chosen by the entry's own type field. setData replaces the backing list and triggers a
 * refresh. getView then inflates or recycles the matching layout, caches its child views in a
 * holder stored as the view's tag, and passes the entry to handleHeaderItem or handleNormalItem to
 * fill it. Notice rows load avatar and photo images through the shared Volley image loader at
 * sizes converted from dp, and tapping an avatar opens the user's profile screen.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.bean.ChoicesItemDto;
import com.nortarix.android.bean.VoteInfoDto;
import com.nortarix.android.bean.VoteNoticeDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * List adapter showing vote notices grouped under section headers.
 */
public class VoteNoticeSectionListViewAdapter extends BaseAdapter {

	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	private Context mContext;
	private List<VoteNoticeDto> items;
	private LayoutInflater mInflater;
	/**
	 * Both type values double as view-type indices, so each entry's type must be 0 or 1 to stay
	 * within the two types reported by getViewTypeCount.
	 */
	public static final int TYPE_SECTION_HEADER = 1;
	public static final int TYPE_SECTION_ITEM = 0;
	/**
	 * Sizes in dp: handleNormalItem converts them to pixels with dip2px before requesting a square
	 * image of that size, 33 dp for the avatar and 48 dp for the notice photo.
	 */
	public static final int AVATAR_IMAGE_WIDTH = (int) (33f);
	public static final int AVATAR_IMAGE_WIDTH_OTHER = (int) (48f);

	public VoteNoticeSectionListViewAdapter(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes to it show only after
	 * another notifyDataSetChanged; a null list makes getCount report zero.
	 */
	public void setData(List<VoteNoticeDto> items) {
		this.items = items;
		notifyDataSetChanged();
	}
	
	public List<VoteNoticeDto> getData(){
		return items;
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		VoteNoticeDto item = items.get(position);
		// The type comes straight from the entry, so headers and rows can sit in one list in any
		// order. The list view uses it to hand back only a convertView of the same type, which
		// keeps the tag casts in getView matching.
		return item.type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		VoteNoticeDto item = items.get(position);

		// 显示header
		if (getItemViewType(position) == TYPE_SECTION_HEADER) {
			HeaderViewHolder headerHolder;
			if (convertView != null) {
				// A recycled view already carries its holder, so the findViewById lookups below
				// run once per inflated view.
				headerHolder = (HeaderViewHolder) convertView.getTag();
			} else {
				headerHolder = new HeaderViewHolder();
				convertView = mInflater
						.inflate(HeaderViewHolder.getLayoutId(), null);
				headerHolder.headerTv = (TextView) convertView
						.findViewById(R.id.list_header_title);
				headerHolder.sizeTv = (TextView) convertView
						.findViewById(R.id.list_header_size);
				convertView.setTag(headerHolder);
			}
			handleHeaderItem(headerHolder, item);
		} else {
			// 显示普通item
			NormalViewHolder holder;
			if (convertView != null) {
				holder = (NormalViewHolder) convertView.getTag();
			} else {
				holder = new NormalViewHolder();
				convertView = mInflater
						.inflate(NormalViewHolder.getLayoutId(), null);
				holder.avatarNiv = (NetworkImageView) convertView
						.findViewById(R.id.notice_lv_image);
				holder.noticePicLl = convertView
						.findViewById(R.id.notice_pic_ll);
				holder.noticeNiv = (NetworkImageView) convertView
						.findViewById(R.id.notice_pic_image);
				holder.voteUserTv = (TextView) convertView
						.findViewById(R.id.vote_user);
				holder.noticeContextTv = (TextView) convertView
						.findViewById(R.id.notice_context);
				holder.noticeTimeTv = (TextView) convertView
						.findViewById(R.id.notice_time);
				holder.divideLineIv = (ImageView) convertView
						.findViewById(R.id.divider_image);

				convertView.setTag(holder);

			}
			handleNormalItem(holder, item);
		}

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void handleHeaderItem(HeaderViewHolder headerHolder,
			VoteNoticeDto item) {
		headerHolder.headerTv.setText(item.header_name);
		int size = item.size;
		// A count of 0 shows a single blank space; a count of 5 shows " (5)".
		if (size == 0) {
			headerHolder.sizeTv.setText(" ");
		} else {
			headerHolder.sizeTv.setText(" (" + size + ")");
		}
	}

	private void handleNormalItem(NormalViewHolder holder, final VoteNoticeDto item) {
		holder.avatarNiv.setImageUrl(
				ImageUtils.formateImageUrl(
						item.getAvatar(),
						DisplayUtils.dip2px(mContext, AVATAR_IMAGE_WIDTH),
						DisplayUtils.dip2px(mContext, AVATAR_IMAGE_WIDTH)),
				VolleyTool.getInstance(mContext).getmImageLoader());

		// The listener is replaced on every bind so that a recycled row opens the profile of the
		// entry it now shows. The user id is sent as a string built by concatenation.
		holder.avatarNiv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				Intent i = new Intent(mContext, UserInfoActivity.class);
				i.putExtra("user_id", "" + item.getUser_id());
				i.putExtra("user_name", item.getUsername());
				mContext.startActivity(i);
				
			}
		});

		// Without a photo, the whole picture container is hidden, so rows without pictures take no
		// space for it.
		if (!TextUtils.isEmpty(item.getPhoto())) {
			holder.noticeNiv.setImageUrl(
					ImageUtils.formateImageUrl(
							item.getPhoto(),
							DisplayUtils.dip2px(mContext, AVATAR_IMAGE_WIDTH_OTHER),
							DisplayUtils.dip2px(mContext, AVATAR_IMAGE_WIDTH_OTHER)),
					VolleyTool.getInstance(mContext).getmImageLoader());
			holder.noticePicLl.setVisibility(View.VISIBLE);
		} else {
			holder.noticePicLl.setVisibility(View.GONE);
		}

		holder.voteUserTv.setText(item.getUsername());
		VoteInfoDto voteInfoDto = item.getVote();
		int choose = item.getChoose();

		if (voteInfoDto != null) {
			List<ChoicesItemDto> choices = voteInfoDto.getChoices();
			// choose is 1-based
			if (choices != null && choose >= 1 && choices.size() >= choose) {
				ChoicesItemDto choisItem = choices.get(choose - 1);
				String string = mContext.getResources().getString(
						R.string.tv_vote_title);
				holder.noticeContextTv.setText(" " + string + "["
						+ choisItem.getTitle() + "]");
			} else {
				// Clearing the text matters because the row may be recycled and still hold a
				// previous entry's value; the same holds for both clears in the null-vote branch.
				holder.noticeContextTv.setText("");
			}

			// The time view is filled with the vote's title, not a time.
			holder.noticeTimeTv.setText(voteInfoDto.getTitle());

		} else {
			holder.noticeContextTv.setText("");
			holder.noticeTimeTv.setText("");
		}

	}

	private static class BaseViewHolder {

	}

	private static class HeaderViewHolder extends BaseViewHolder {
		TextView headerTv;
		TextView sizeTv;

		/**
		 * Layout inflated for header entries in getView; its ids list_header_title and
		 * list_header_size must exist in it.
		 */
		public static int getLayoutId() {
			return R.layout.vote_notice_list_header;
		}
	}

	private static class NormalViewHolder extends BaseViewHolder {
		NetworkImageView avatarNiv;
		NetworkImageView noticeNiv;
		TextView voteUserTv;
		TextView noticeContextTv;
		TextView noticeTimeTv;
		ImageView divideLineIv;
		View noticePicLl;

		public static int getLayoutId() {
			// Layout inflated for notice rows; every id looked up in getView's row branch is
			// expected in it.
			return R.layout.vote_notice_listview_item;
		}
	}

}
