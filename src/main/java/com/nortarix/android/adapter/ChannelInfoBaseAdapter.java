/*
 * Shared base for channel detail list adapters: it holds the drafts, the channel entries, the
 * channel detail, the HTTP shortcuts and a view creator group, and derives the row count from the
 * drafts and entries. setItems and setDrafts replace their lists and refresh the list view, while
 * row views are left to subclasses. The static createAdapter overloads choose the concrete
 * subclass from the tab content style. postSendViewId hands the collected sense view ids to the
 * send-draft service's task handler.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.os.Handler;
import android.widget.BaseAdapter;

import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelDetailTabContentDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.PostDraftBean;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.SendDraftService;
import com.nortarix.android.widget.music.MusicWidgetView;
import com.nortarix.android.widget.sense.CommonSenseViewCreator;
import com.nortarix.android.widget.sense.CommonSenseViewCreatorGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ChannelInfoBaseAdapter extends BaseAdapter implements CommonSenseViewCreator.SenseListAdapter {

    protected List<ChannelSenseDto> mItems;
    protected ChannelSenseDto.Empty mEmptyDto = null;
    protected List<PostDraftBean> mDrafts;

    protected HttpAPI.HttpAPIShortcuts mHttp;

    protected CommonSenseViewCreatorGroup mCreators;

    protected ChannelDetailDto mChannelDetail;

    /**
     * Ids that postSendViewId sends as the message object.
     */
    protected Set<String> mSenseViewIdSet = new HashSet<>();

    protected Context mContext;

    /**
     * The context comes from the owner's activity, and the creator group is built once from the
     * owner, HTTP shortcuts, music widget and channel detail.
     */
    public ChannelInfoBaseAdapter(CommonSenseViewCreator.SenseListOwner owner, ChannelDetailDto dto, MusicWidgetView musicWidgetView, HttpAPI.HttpAPIShortcuts http) {
        mContext = owner.getActivity();
        mChannelDetail = dto;
        mHttp = http;
        mCreators = CommonSenseViewCreatorGroup.createForChannelListAdapter(owner, http, musicWidgetView, dto);
    }

    /**
     * Returns the channel's cate number as a decimal string, e.g. 3 becomes "3", or null when no
     * detail was given.
     */
    public String getCate(){
        return mChannelDetail == null ? null : Integer.toString(mChannelDetail.getCate());
    }

    public void setEmptyDto(ChannelSenseDto.Empty dto) {
        mEmptyDto = dto;
    }

    public void setItems(List<ChannelSenseDto> items){
        this.mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public List<ChannelSenseDto> getItems() {
        return mItems;
    }

    public void setDrafts(List<PostDraftBean> drafts){
        this.mDrafts = drafts;
        notifyDataSetChanged();
    }

    public List<PostDraftBean> getDrafts() {
        return mDrafts;
    }

    /**
     * Queues a message for the send-draft task handler. It uses what POST_SENSE_VIEW_ID_TASK,
     * arg1 11, arg2 -1, and the id set as obj.
     */
    public void postSendViewId(){
        SendDraftService.addHandlerProcessor(new SendDraftService.HandlerProcessor(){

            @Override
            public void procceed(Handler mTaskHandler) {
                mTaskHandler.sendMessage(mTaskHandler.obtainMessage(SendDraftService.POST_SENSE_VIEW_ID_TASK, 11, -1, mSenseViewIdSet));
            }

        });
    }
    
    public void release() {
        // Only requests a garbage collection; no adapter state is cleared.
        System.gc();
    }

    @Override
    public int getCount() {

        // Drafts and entries are counted together, e.g. 2 drafts and 3 entries give 5 rows; a null
        // list counts as 0.
        int count = (mDrafts == null ? 0 : mDrafts.size()) +
                (mItems == null ? 0 : mItems.size());
        // always keep one row so the empty view can be shown
        if (count == 0) {
            count = 1;
        }
        return count;
    }

    public static ChannelInfoBaseAdapter createAdapter(CommonSenseViewCreator.SenseListOwner owner, ChannelDetailDto dto, MusicWidgetView musicWidgetView, HttpAPI.HttpAPIShortcuts http,
                                                       ChannelDetailTabContentDto tabContent) {
        ChannelInfoBaseAdapter adapter;
        // Only the style "rank_list" selects the expandable adapter; a null tab content or any
        // other style gives the detail adapter.
        if (tabContent != null && "rank_list".equals(tabContent.getStyle())) {
            adapter = new ChannelInfoExptendableAdapter(owner, dto, musicWidgetView, http);
        } else {
            adapter = new ChannelInfoDetailAdapter(owner, dto, musicWidgetView, http, tabContent);
        }

        return adapter;
    }

    public static ChannelInfoBaseAdapter createAdapter(CommonSenseViewCreator.SenseListOwner owner, ChannelDetailDto dto, MusicWidgetView musicWidgetView, HttpAPI.HttpAPIShortcuts http,
                                                       ChannelDetailTabContentDto tabContent, ChannelSenseDto.Empty emptyDto) {
        // This overload ignores the tab style and always builds a detail adapter carrying the
        // given empty state.
        return new ChannelInfoDetailAdapter(owner, dto, musicWidgetView, http, tabContent, emptyDto);
    }
    
}
