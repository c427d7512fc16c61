/*
 * Shows the current chat room's member avatars in a one-row grid, with a description that an arrow
 * toggles open and closed. The room comes from ChatServiceManager, both when the view is built in
 * onLoadView and again in each updateView. After each data change, updateGirdView sizes the grid
 * to exactly as many columns as the adapter has items. The arrow's selected state records whether
 * the description is open; showOrHideDesc animates the arrow and shows or hides the text to match.
 */
package com.nortarix.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.UserHeadAdapter;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.service.socket.ChatServiceManager;
import com.nortarix.android.utils.StringUtils;

public class ChatTopUserListFragment extends ChatTopAbstractFragment {

    private static final int MAX_USER_COUNT = 10;
    private UserHeadAdapter mAdapter;
    private GridView mGirdView;
    private TextView mDescTv;
    /**
     * 是否展开了描述
     */
    private ImageView mArrowIv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_chat_top_user_list, null);
        // The room may be null; the adapter then gets a null list and the description keeps its
        // layout text.
        ChatroomDtoCluster.Chatroom room = ChatServiceManager.getInstance().getCurrentRoom();
        mGirdView = (GridView) contentView.findViewById(R.id.chat_top_user_gridview);
        mDescTv = (TextView) contentView.findViewById(R.id.chat_top_desc_tv);
        // MAX_USER_COUNT goes to the adapter alongside the member list.
        mAdapter = new UserHeadAdapter(getActivity(), (room != null ? room.userlist : null), MAX_USER_COUNT);
        mGirdView.setAdapter(mAdapter);
        if (room != null && StringUtils.isNotEmpty(room.desc)) {
            mDescTv.setText(ChatServiceManager.getInstance().getCurrentRoom().desc);
        }
        mArrowIv = (ImageView) contentView.findViewById(R.id.chat_top_arrow);
        contentView.findViewById(R.id.chat_top_arrow_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTrace.onClickEvent(view);
                // The new state is worked out from the selected flag before it is flipped, so the
                // flag ends up equal to whether the description is visible.
                showOrHideDesc(!mArrowIv.isSelected());
                mArrowIv.setSelected(!mArrowIv.isSelected());
            }
        });
        updateGirdView();
        return contentView;
    }

    /**
     * Fixes the grid to a single horizontal row. The width is item width times item count, and
     * there is one column per item with no spacing or stretching. For example, 10 items at 60 px
     * each give a 600 px wide grid with 10 columns.
     */
    private void updateGirdView() {
        int size = mAdapter.getCount();
        int itemWidth = mAdapter.getItemWidth();
        int allWidth = itemWidth * size;
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        allWidth,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        mGirdView.setLayoutParams(params);
        mGirdView.setColumnWidth(mAdapter.getItemWidth());
        mGirdView.setHorizontalSpacing(0);
        mGirdView.setStretchMode(GridView.NO_STRETCH);
        mGirdView.setNumColumns(size);
    }



    @Override
    protected void onLoadData() {
        super.onLoadData();
    }

    @Override
    protected void updateView() {
        super.updateView();
        // With no current room there is nothing to refresh, so the views keep their last content.
        if (ChatServiceManager.getInstance().getCurrentRoom() == null)
            return;
        if (mAdapter != null) {
            mAdapter.setItems(ChatServiceManager.getInstance().getCurrentRoom().userlist);
        }
        updateGirdView();
        String desc = ChatServiceManager.getInstance().getCurrentRoom().desc;
        // An empty description leaves the previous text in place rather than clearing it.
        if (mDescTv != null && !TextUtils.isEmpty(desc)) {
            mDescTv.setText(desc);
        }
    }


    /**
     * Both rotations pivot on the arrow's centre and last 300 ms. Opening turns the arrow 0→180
     * and closing turns it -180→0, and fillAfter keeps the end angle.
     */
    private void showOrHideDesc(boolean isShow) {
        Animation action;
        if (isShow) {
            action = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            action = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        action.setDuration(300);
        action.setFillAfter(true);
        mArrowIv.startAnimation(action);
        mDescTv.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

}
