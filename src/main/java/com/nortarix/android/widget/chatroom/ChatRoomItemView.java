/*
 * Inflates a chat room list row into this FrameLayout and fills it from a Chatroom bean: the
 * topic, the room icon, up to ten member avatars, a member count, a ring shown when the room is
 * full, and a cover whose alpha grows with occupancy. initUI runs once from each constructor and
 * caches the child views, including the avatar slots in mAvatarId order. updateView can then be
 * called again and again on the same row, and each call resets the text, icon, ring and cover.
 */
package com.nortarix.android.widget.chatroom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.service.socket.ChatServiceManager;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomItemView extends FrameLayout {

    private static final String TAG = ChatRoomItemView.class.getSimpleName();
    private static final int MAX_USER_COUNT = 10;

    private Context mContext;
    private ViewGroup mRoot;

    private RoundedCornerNetworkImageView mAvatarRniv;
    private ImageView mCoverRiv;
    private TextView mNameTv;
    private TextView mUserNumTv;
    private View mRingView;
    private RelativeLayout mAvatarContainerRl;

    private List<RoundedCornerNetworkImageView> mAvatarViewList;

    /**
     * Slot ids in display order; slot i shows user i of chatroom.userlist, so the length of this
     * array caps how many avatars appear.
     */
    private int[] mAvatarId = {
            R.id.avatar_img0,
            R.id.avatar_img1,
            R.id.avatar_img2,
            R.id.avatar_img3,
            R.id.avatar_img4,
            R.id.avatar_img5,
            R.id.avatar_img6,
            R.id.avatar_img7,
            R.id.avatar_img8,
            R.id.avatar_img9
    };


    public ChatRoomItemView(Context context) {
        super(context);
        mContext = context;
        initUI();
    }

    public ChatRoomItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initUI();
    }

    private void initUI(){
        // With attachToRoot true, inflate adds the layout under this view and returns this view,
        // so mRoot and the findViewById call below search the same tree.
        mRoot = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.item_chat_room_list,this,true);
        mAvatarRniv = (RoundedCornerNetworkImageView) mRoot.findViewById(R.id.item_chat_room_icon_niv);
        mCoverRiv = (ImageView) mRoot.findViewById(R.id.item_cover_img);
        mNameTv = (TextView) mRoot.findViewById(R.id.item_name_tv);
        mUserNumTv = (TextView) mRoot.findViewById(R.id.item_user_num_tv);
        mRingView = mRoot.findViewById(R.id.item_ring);
        mAvatarContainerRl = (RelativeLayout) mRoot.findViewById(R.id.chat_room_avatar_lv);

        mAvatarViewList = new ArrayList<>();
        for (int i = 0; i < mAvatarId.length; i++) {
            // Every id in mAvatarId must exist in item_chat_room_list, because updateView calls
            // setVisibility on each entry of this list.
            mAvatarViewList.add((RoundedCornerNetworkImageView) findViewById(mAvatarId[i]));
        }
    }

    /**
     * A null chatroom changes nothing, so the row keeps showing whatever it showed before.
     */
    public void updateView(ChatroomDtoCluster.Chatroom chatroom){
        if(chatroom!=null) {
            mNameTv.setText(chatroom.topic);

            /**
             * set chatroom icon
             */
            int size = DisplayUtils.dip2px(SameApplication.getAppContext(),44);
            String url = chatroom.icon;
            // URLs that already contain "imageView" are used unchanged; any other non-null URL is
            // rewritten by formateImageUrl for a 44 dp square, and a null URL goes to setImageUrl
            // as it is.
            if(url!=null && !url.contains("imageView")){
                url = ImageUtils.formateImageUrl(chatroom.icon,size,size);
            }
            mAvatarRniv.setImageUrl(url, VolleyTool.getInstance(mContext).getmImageLoader() );


            /**
             * set user avatar of a chatroom
             */
            int mCurrentUserCount = 0;
            List<ChatroomDtoCluster.ChatroomUser> userList = chatroom.userlist;
            if(userList!=null && userList.size()>0) {
                // The count comes from the whole list, so a room of 15 users reports 15 in the
                // text and the ring check, though only ten slots are filled.
                mCurrentUserCount = chatroom.userlist.size();
                int avatarSiz = DisplayUtils.dip2px(SameApplication.getAppContext(),20);

                for(int index = 0 ; index< mAvatarViewList.size() ;  index ++){
                    RoundedCornerNetworkImageView avatar = mAvatarViewList.get(index);
                    // A slot shows only if a user exists at that index and has a non-empty avatar;
                    // for example, with 3 users where the second has no avatar, slots 0 and 2 are
                    // visible and slots 1 and 3 to 9 become INVISIBLE, which keeps their space.
                    if(index<mCurrentUserCount && !TextUtils.isEmpty(userList.get(index).avatar)) {
                        avatar.setImageUrl(ImageUtils.formateImageUrl(userList.get(index).avatar, avatarSiz, avatarSiz), VolleyTool.getInstance(SameApplication.getAppContext()).getmImageLoader());
                        avatar.setVisibility(VISIBLE);
                    }else{
                        avatar.setVisibility(INVISIBLE);
                    }
                }
                mAvatarContainerRl.setVisibility(VISIBLE);
            }else{
                // A null or empty user list hides the whole container, and each slot keeps the
                // visibility set by the last non-empty update.
                mAvatarContainerRl.setVisibility(INVISIBLE);
            }

            // A failing capacity lookup is logged, the ring is hidden and the cover gets the
            // empty-room alpha.
            mUserNumTv.setText(StringUtils.formatHour(mCurrentUserCount));
            try {
                int roomCapacity = ChatServiceManager.getInstance().getRoomCapacity();

                // The ring appears once the count reaches or passes the capacity.
                if(mCurrentUserCount >= roomCapacity){
                    mRingView.setVisibility(VISIBLE);
                }else{
                    mRingView.setVisibility(INVISIBLE);
                }


                // The cast to float before dividing keeps the fraction: 5 users in a room of 10
                // gives 0.5 * 0.65 + 0.2 = 0.525, so the alpha runs from 0.2 for an empty room to
                // 0.85 at capacity.
                float alphaPercent = (float) ((float) mCurrentUserCount / roomCapacity * 0.65 + 0.2);
                mCoverRiv.setAlpha(alphaPercent);
            }catch (Exception e){
                LogUtils.d(TAG,"getRoomCapacity error: "+e.getMessage());
                mRingView.setVisibility(INVISIBLE);
                mCoverRiv.setAlpha(0.2f);
            }
        }
    }
}
