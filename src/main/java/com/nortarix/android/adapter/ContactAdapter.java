/*
 * Lists chat contacts with an avatar, a name and a letter header on the first contact of each
 * letter, and can pin fixed rows such as a search box above them. setContacts prepends one
 * placeholder contact per stick id so that positions line up, and getView sends those leading
 * positions to getStickView. Section lookups treat the first character of sort_key as the section
 * number. The first position of each section is cached in mSectionPosMap, and that cache is
 * cleared whenever the list changes.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.ChatContact;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactAdapter extends BaseAdapter implements SectionIndexer{
    public static final int AVATAR_IMAGE_WIDTH = 33;

    private Context mContext;
    private List<ChatContact> mContacts;
    /**
     * Maps a section character code to the first position that holds it; getPositionForSection
     * fills it lazily.
     */
    private HashMap<Integer, Integer> mSectionPosMap;
    /**
     * Stick ids of the pinned rows in display order; any position below its length is drawn from
     * mStickIds[position].
     */
    private int[] mStickIds;

    public ContactAdapter(Context context){
        mContext = context;
        mSectionPosMap = new HashMap<Integer, Integer>();
        mContacts = new ArrayList<ChatContact>();
    }

    @Override
    public int getCount() {
        return mContacts!=null? mContacts.size() : 0;
    }

    @Override
    public ChatContact getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(mStickIds != null && position < mStickIds.length){
            return getStickView(mStickIds[position], convertView, parent);
        }else{
            ViewHolder holder = null;
            // Pinned rows carry a null tag, so a recycled pinned row is never reused as a contact
            // row and a fresh one is inflated instead.
            if(convertView == null || convertView.getTag() == null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_listview_item, null);
                holder.mAvatarRniv = (RoundedCornerNetworkImageView)convertView.findViewById(R.id.contact_lv_image);
                holder.mAvatarRniv.setDefaultImageResId(R.drawable.placeholder_avatar);
                holder.mUserNameTv = (TextView)convertView.findViewById(R.id.contact_name);
                holder.mTimeTv = (TextView) convertView.findViewById(R.id.time);
                holder.mTimeTv.setVisibility(View.GONE);
                holder.mDraftLl = convertView.findViewById(R.id.draft_ll);
                holder.mDraftLl.setVisibility(View.GONE);
                holder.mSortKeyTv = (TextView) convertView.findViewById(R.id.contact_sort_key);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            ChatContact contact = mContacts.get(position);
            UserInfo item = contact.user;
            if(item != null){
                if(!TextUtils.isEmpty(item.avatar)){
                    // The 33 dip avatar size is converted to pixels, and the image URL asks for a
                    // square of that size.
                    int imgWidth = DisplayUtils.dip2px(mContext, AVATAR_IMAGE_WIDTH);
                    holder.mAvatarRniv.setImageUrl(ImageUtils.formateImageUrl(item.avatar, imgWidth, imgWidth), VolleyTool.getInstance(mContext).getmImageLoader());
                }else{
                    // Passing null clears any avatar that a recycled row might still show.
                    holder.mAvatarRniv.setImageUrl(null, VolleyTool.getInstance(mContext).getmImageLoader());
                }
                holder.mUserNameTv.setText(item.username);
            }

            // With sort keys "*", "Abe", "Amy", "Bob", section 'A' is 65 and its first position is
            // 1, so row 1 shows "A", row 2 hides the header and row 3 shows "B".
            if(isShowSortKey(position)){
                holder.mSortKeyTv.setVisibility(View.VISIBLE);
                holder.mSortKeyTv.setText(String.valueOf(contact.sort_key.charAt(0)));
            }else{
                holder.mSortKeyTv.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Stick id 0 inflates the search box, 1 the local avatar item and 2 the mobile contacts entry;
     * any other id returns the given convertView. The tag of the result is cleared to mark it as a
     * pinned row.
     */
    private View getStickView(int stickId, View convertView, ViewGroup parent) {
        if(stickId == 0){//搜索框
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_search_item, null);
        }else if(stickId == 1){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_loacl_avatar_item, null);
        }else if(stickId == 2){
        	convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_mobile_contacts, null);
        }

        if (convertView != null) {
            convertView.setTag(null);
        }
        return convertView;
    }

    private boolean isShowSortKey(int position){
        final int section=getSectionForPosition(position);

        return position==getPositionForSection(section);
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int section) {
        // Scans from the top for the first contact whose upper-cased first sort_key character
        // equals section, then caches and returns that position; -1 is returned without caching
        // when no contact matches. Every sort_key must be non-empty, since charAt(0) is read.
        if(!mSectionPosMap.containsKey(section)){
            for(int i=0;i<getCount();i++){
                String sortStr=mContacts.get(i).sort_key;
                char firstChar=sortStr.toUpperCase().charAt(0);
                if(firstChar==section){
                    mSectionPosMap.put(section, i);
                    return i;
                }
            }
            return -1;
        }else{
            return mSectionPosMap.get(section);
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the raw first character of sort_key as an int, e.g. 'B' gives 66.
        return mContacts==null?0:mContacts.get(position).sort_key.charAt(0);
    }

    public void setContacts(List<ChatContact> contacts, int[] stickIds) {
        // Positions are about to change, so the cached section positions are dropped first;
        // placeholder rows get sort_key "*" so that section lookups can still read them.
        mSectionPosMap.clear();
        List<ChatContact> newContacts = new ArrayList<ChatContact>();
        mStickIds = stickIds;
        if(mStickIds != null && mStickIds.length>0){
            for(int i=0; i<mStickIds.length; i++){
                ChatContact stickContact = new ChatContact();
                stickContact.sort_key = "*";
                newContacts.add(stickContact);
            }
        }
        if(contacts != null){
            newContacts.addAll(contacts);
        }
        mContacts.clear();
        mContacts.addAll(newContacts);
        this.notifyDataSetChanged();
    }

    public void remove(ChatContact item) {
        if(mContacts != null){
            // Removing a contact shifts the later positions, so the cached section positions are
            // cleared.
            mContacts.remove(item);
            mSectionPosMap.clear();
            this.notifyDataSetChanged();
        }
    }

    private static class ViewHolder {
    	private TextView mSortKeyTv;
    	private RoundedCornerNetworkImageView mAvatarRniv;
        private TextView mUserNameTv;
        private TextView mTimeTv;
        private View mDraftLl;
    }
}
