/*
 * Pages a user's stickers in grids of eight, optionally followed by an extra recommendation page.
 * Each page builds a StickerGridAdapter over its slice of the shared sticker list. A tap sends the
 * sticker through ChatMsgActivity when the context is one. A long press on a sticker without a
 * group id opens a removal dialog. Confirming it posts a destroy request, removes the sticker from
 * the list, and then either shows the activity's empty view or rebuilds the pages.
 * notifyDataSetChanged and getItemPosition work together so that every live page is recreated
 * after a data change.
 */
package com.nortarix.android.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.activity.WebViewActivity;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.StickerDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.imageview.CallBackNetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的表情页adapter
 * 
 */
public class StickerPagerAdapter extends PagerAdapter {
	
	private static final String TAG = StickerPagerAdapter.class.getSimpleName();
	/**
	 * Stickers per page. getCount divides the list by this number, and instantiateItem slices the
	 * list with it.
	 */
	public static final int PAGER_CONTAIN_ITEM_COUNT = 8;
	
	private Context mContext;
	private List<StickerDto> mStickerItems;
	private List<View> mListViews;
	private HttpAPI.HttpAPIShortcuts mHttp;
	/**
	 * Keyed by page position and filled in instantiateItem. A rebuilt page replaces the entry
	 * stored at its position.
	 */
	private Map<Integer,StickerGridAdapter> mGridAdapterLists = new HashMap<Integer,StickerGridAdapter>();
	
	private boolean mIsShowRecommendPage = false;
	/**
	 * The last pager that a page was added to.
	 */
	private ViewPager mContainerPager;
	
	/**
	 * How many more getItemPosition calls should still answer POSITION_NONE after the latest data
	 * change.
	 */
	private int mChildCount = 0;
	
	public StickerPagerAdapter(Context c,List<StickerDto> stickers,HttpAPI.HttpAPIShortcuts http,boolean isShowRecommendPage) {
		mContext = c;
		mStickerItems = stickers;
		mHttp = http;
		mIsShowRecommendPage = isShowRecommendPage;
		mListViews = new ArrayList<View>();
	}
	
	public StickerPagerAdapter(Context c, List<StickerDto> stickers,HttpAPI.HttpAPIShortcuts http) {
		this(c, stickers,http, false);
	}
	
	public void setStickers(List<StickerDto> data){
		setStickers(data, false);
	}
	
	public void setStickers(List<StickerDto> data,boolean isShowRecommendPage){
		mStickerItems = data;
		mIsShowRecommendPage = isShowRecommendPage;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Ceiling division. For example, 17 stickers give 17/8 = 2, plus 1 for the remainder,
		// making 3 pages, while 16 stickers give exactly 2.
		int pageCount = mStickerItems==null||mStickerItems.size()==0 ? 0 : 
			mStickerItems.size() / PAGER_CONTAIN_ITEM_COUNT 
			+ (mStickerItems.size()%PAGER_CONTAIN_ITEM_COUNT > 0 ? 1 : 0);
		// With the flag set, 17 stickers give 4 pages, and the recommendation page is at index 3.
		if(mIsShowRecommendPage){
			pageCount++;
		}
		return pageCount;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Set before super so the counter is ready when ViewPager calls getItemPosition during the
		// update.
		mChildCount = getCount();
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// During an update, ViewPager asks about each live page. The first mChildCount answers are
		// POSITION_NONE, so those pages are destroyed and rebuilt with fresh slices. Later calls
		// fall back to the default answer.
		if(mChildCount>0) {
			mChildCount--;
	        return POSITION_NONE;
	    }
		return super.getItemPosition(object);
	}
	
	/**
	 * Left empty, and saveState returns null, so no pager state is saved or restored.
	 */
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position){
		View contentView = null;
		// The recommendation page exists only with the flag set, and it is always the last
		// position.
		if (mIsShowRecommendPage && position == getCount()-1) {
			contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_sticker_recommond, null);
			contentView.findViewById(R.id.sticker_xiao_mi_shu_tv).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					WebViewActivity.start(mContext, "http://app.example/app/sticker_list.html", "");
				}
			});
		} else {
			if(mStickerItems != null){
				contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_sticker_pager_content, null);
				GridView contentGv = (GridView) contentView.findViewById(R.id.sticker_pager_gv);
				
				List<StickerDto> items = new ArrayList<StickerDto>();
				// For example, page 2 of 17 stickers starts at index 16. Its end of 23 is clamped
				// to 16, giving a single sticker.
				final int start = position * PAGER_CONTAIN_ITEM_COUNT;
				int end = start + PAGER_CONTAIN_ITEM_COUNT - 1;
				if(end >= mStickerItems.size()){
					end = mStickerItems.size() - 1;
				}
				
				// If start lies past the list, for instance after it shrank, the slice stays empty
				// and the grid shows nothing.
				if(start>=0 && start<mStickerItems.size()
						&& end>=0 && end<mStickerItems.size()){
					for(int index = start; index <= end; index++){
						items.add(mStickerItems.get(index));
					}
				}
				
				StickerGridAdapter adapter = new StickerGridAdapter(mContext, items);
				contentGv.setAdapter(adapter);
				mGridAdapterLists.put(position, adapter);
				contentGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The grid's own position is offset by this page's captured start to find
						// the sticker in the full list.
						StickerDto item = mStickerItems.get(start + position);
						if(mContext instanceof ChatMsgActivity){
							((ChatMsgActivity)mContext).sendSticker(item);
						}
					}
				});
				
				// Copied here because the listener's position parameter shadows the page position.
				final int pagerPos = position;
				contentGv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						StickerDto item = mStickerItems.get(start + position);
						// Only stickers whose group id is empty or "0" can be removed. Others
						// return false, so the long press is not consumed.
						if(TextUtils.isEmpty(item.getGroup_id()) 
								|| "0".equals(item.getGroup_id())){
							showRevokeDialog(pagerPos, item);
						}else{
							return false;
						}
						return true;
					}
				});
			}
		}
		if(contentView != null){
			// If the cast or addView throws, the exception is printed and the view is still
			// returned.
			try{
				((ViewPager)container).addView(
						contentView);
				mContainerPager = (ViewPager)container;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return contentView;
	}
		

	@Override
	public void destroyItem(View container, int position, Object object) {
		try{
			((ViewPager) container).removeView((View) object);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public Parcelable saveState() {
		return null;
	}
	
	@Override
	public void startUpdate(View container) {
	}

	@Override
	public void finishUpdate(View container) {

	}

	private void showRevokeDialog(final int pagerPos,final StickerDto item){
		DialogUtils.showDialog(mContext, 
				"取消收藏", null, 
				new DialogUtils.DialogButton[]{
				new DialogUtils.DialogButton() {
					
					@Override
					public String getTitle() {
						return mContext.getString(R.string.btn_commit);
					}
					
					@Override
					public void onClick(Dialog dialog) {
						// The request is sent without waiting for its result, and the list is
						// edited right away.
						mHttp.postEmptyDTOTransparent("/sticker/destroy",
								mHttp.map("sticker_id", item.getId()),
								new HttpAPI.Listener<BaseDto>() {
									@Override
									public void onSuccess(BaseDto result, String message) {
										super.onSuccess(result, StringUtils.isEmpty(message)?"取消收藏成功":message);
									}
						});
						// Compared with the count after removal to detect a lost page. For
						// example, 9 stickers give 2 pages, and removing one leaves 8 stickers on
						// 1 page, so the dots are refreshed.
						int beforePageCount =  getCount();
						mStickerItems.remove(item);
						// When the list becomes empty, the activity shows its empty view and the
						// pages are not rebuilt.
						if(mStickerItems.size() == 0){
							((ChatMsgActivity)mContext).showStickerEmptyView();
						}else{
							int afterPageCount = getCount();
							LogUtils.d(TAG, String.format("beforePageCount = %d , afterPageCount = %d",beforePageCount,afterPageCount));
							if(beforePageCount > afterPageCount){
								((ChatMsgActivity)mContext).refreshStickerDots();
							}
							// Resets the page countdown so that every live page is rebuilt from
							// the shortened list.
							notifyDataSetChanged();
						}
					}
				},
				new DialogUtils.DialogButton() {
					@Override
					public String getTitle() {
						return mContext.getString(R.string.btn_cancel);
					}
					@Override
					public void onClick(Dialog dialog) {
						
					}
				}});
	}
	
	/**
	 * Backs a single page's grid with that page's slice of stickers.
	 */
	public static class StickerGridAdapter extends BaseAdapter {

		private Context mContext;
		private List<StickerDto> mItems;
		
		public StickerGridAdapter(Context c, List<StickerDto> items){
			mContext = c;
			mItems = items;
		}
		
		public void setStickers(List<StickerDto> items){
			mItems = items;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// There is no null check. The list must not be null, which holds for the lists built
			// in instantiateItem.
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_sticker_item, null);
			}
			CallBackNetworkImageView stickerIv = (CallBackNetworkImageView) convertView.findViewById(R.id.sticker_item_iv);
			String thumbUrl = mItems.get(position).getThumb();
			// An empty thumbnail, or one that is not an HTTP URL, shows the local placeholder
			// instead of making a network request.
			if(TextUtils.isEmpty(thumbUrl) || !StringUtils.isHttpUrl(thumbUrl)){
				stickerIv.setLocalImageResource(R.drawable.placeholder_img);
			}else{
				stickerIv.setImageUrl(mItems.get(position).getThumb(), 
						VolleyTool.getInstance(mContext).getmImageLoader());
			}
			return convertView;
		}
		
	}
	
}
