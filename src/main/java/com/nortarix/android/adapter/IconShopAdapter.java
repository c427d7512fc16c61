/*
 * Flattens icon categories into one list for a RecyclerView laid out with SuperSLIM grid sections.
 * setIconList builds that list: one title header first, then for each category a section header
 * followed by its icons, each item recording the index of its section's header. getItemViewType
 * passes the stored type to onCreateViewHolder, which picks the layout, and onBindViewHolder sets
 * GridSLM layout params before the holder binds titles or a sized icon URL. getIconInfoByPosition
 * maps a tapped position back to its icon and yields null for header positions.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.bean.IconCategoryDto;
import com.nortarix.android.bean.IconInfoDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.tonicartos.superslim.GridSLM;

import java.util.ArrayList;
import java.util.List;

public class IconShopAdapter extends RecyclerView.Adapter<IconShopAdapter.IconShopViewHolder> {

    private Context mContext;

    /**
     * Flat list mixing headers and icons; null until setIconList runs, and getItemCount reports 0
     * in that state.
     */
    private ArrayList<IconShopItem> mIconShopItemList;

    public IconShopAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void onBindViewHolder(IconShopViewHolder holder, int position) {
        final IconShopItem item = mIconShopItemList.get(position);
        if (item.itemType == VIEW_TYPE_TITLE_HEADER) {
            View v = holder.itemView;
            GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(v.getLayoutParams());
            // A column width equal to the screen width makes the title header take a whole row.
            lp.setColumnWidth(mContext.getResources().getDisplayMetrics().widthPixels);
            lp.headerDisplay = GridSLM.LayoutParams.HEADER_INLINE ;
            // Inside this branch the expression is always true, because itemType is the
            // title-header type here.
            lp.isHeader = (item.itemType == VIEW_TYPE_HEADER) || (item.itemType == VIEW_TYPE_TITLE_HEADER);
            lp.setSlm(GridSLM.ID);
            // setIconList never sets sectionFirstPosition on the title item, so it keeps the int
            // default 0, which is its own index.
            lp.setFirstPosition(item.sectionFirstPosition);
            v.setLayoutParams(lp);
            holder.bindItem(item, mContext);
        } else {
            View v = holder.itemView;
            GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(v.getLayoutParams());
            // Section headers and icons share 75dp columns, converted to pixels for the current
            // density.
            lp.setColumnWidth(DisplayUtils.dip2px(mContext, 75));
            lp.headerDisplay = GridSLM.LayoutParams.HEADER_INLINE ;
            // In this branch only section headers are marked as headers; icons are plain grid
            // cells.
            lp.isHeader = item.itemType == VIEW_TYPE_HEADER ;
            lp.setSlm(GridSLM.ID);
            lp.setFirstPosition(item.sectionFirstPosition);
            v.setLayoutParams(lp);
            holder.bindItem(item, mContext);
        }
    }

    @Override
    public int getItemCount() {
        return mIconShopItemList == null ? 0 : mIconShopItemList.size();
    }

    @Override
    public IconShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The title-header type matches neither branch and falls through to the last layout.
        if (viewType == VIEW_TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.icon_shop_section_header, parent, false);
        } else if (viewType == VIEW_TYPE_CONTENT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.icon_shop_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_icon_shop_header_view, parent, false);
        }
        return new IconShopViewHolder(view, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        IconShopItem item = mIconShopItemList.get(position);
        return item.itemType;
    }

    public void setIconList(List<IconCategoryDto> list) {
        mIconShopItemList = new ArrayList<IconShopItem>();
        IconShopItem titleItem = new IconShopItem();
        titleItem.itemType = VIEW_TYPE_TITLE_HEADER;
        mIconShopItemList.add(titleItem);
        // Example: two categories with 2 and 3 icons give index 0 title, 1 header A, 2-3 icons
        // pointing to 1, 4 header B, 5-7 icons pointing to 4, so 8 items in all.
        for (int i = 0; i < list.size(); i++) {
            IconCategoryDto iconCategoryDto = list.get(i);
            IconShopItem item = new IconShopItem();
            item.itemType = VIEW_TYPE_HEADER;
            item.sectionLeftTitle = iconCategoryDto.title;
            item.sectionRightTitle = iconCategoryDto.etitle;
            // Read before the header is added, so it equals the header's own index.
            final int sectionFirstPosition = mIconShopItemList.size();
            item.sectionFirstPosition = sectionFirstPosition;
            mIconShopItemList.add(item);

            for (IconInfoDto infoDto : iconCategoryDto.list) {
                final IconShopItem iconItem = new IconShopItem();
                iconItem.sectionFirstPosition = sectionFirstPosition;
                iconItem.itemType = VIEW_TYPE_CONTENT;
                iconItem.iconInfo = infoDto;
                mIconShopItemList.add(iconItem);
            }
        }
        notifyDataSetChanged();
    }

    public IconInfoDto getIconInfoByPosition(int pos) {
        final IconShopItem item = mIconShopItemList.get(pos);
        // Header items never receive iconInfo, so header positions return null.
        return item.iconInfo;
    }

    /**
     * The view type of a section header
     */
    private static final int VIEW_TYPE_HEADER = 1;

    /**
     * The view type of a typical list item.
     */
    private static final int VIEW_TYPE_CONTENT = 0;

    /**
     * Type of the single full-width title item at index 0.
     */
    private static final int VIEW_TYPE_TITLE_HEADER = 3;


    /**
     * Provide a reference to the type of views you are using (custom
     * ViewHolder)
     */
    public static class IconShopViewHolder extends RecyclerView.ViewHolder {
        private TextView mSectionLeftTextView;
        private TextView mSectionRightTextView;
        private NetworkImageView mIconImageView;
        /**
         * Section-header holders look up both title views; holders for every other type look up
         * only the icon view.
         */
        public IconShopViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == VIEW_TYPE_HEADER) {
                mSectionLeftTextView = (TextView) itemView
                        .findViewById(R.id.icon_shop_section_left_tv);
                mSectionRightTextView = (TextView) itemView
                        .findViewById(R.id.icon_shop_section_right_tv);
            } else {
                mIconImageView = (NetworkImageView) itemView.findViewById(R.id.icon_shop_icon_iv);
            }
        }

        /**
         * Title-header items match neither branch, so bindItem leaves their views as inflated.
         */
        public void bindItem(IconShopItem item, Context context) {
            if (item.itemType == VIEW_TYPE_HEADER) {
                mSectionLeftTextView.setText(item.sectionLeftTitle);
                mSectionRightTextView.setText(item.sectionRightTitle);
            } else if (item.itemType == VIEW_TYPE_CONTENT) {
                // The icon URL requests a 65dp square in pixels, smaller than the 75dp column it
                // sits in.
                final int width = DisplayUtils.dip2px(context, 65);

                final String iconImage = ImageUtils.formateImageUrl(item.iconInfo.icon_url, width, width);

                mIconImageView.setImageUrl(iconImage, VolleyTool.getInstance(context).getmImageLoader());
            }
        }
    }

    private static class IconShopItem {
        /**
         * Defaults to the content type; setIconList assigns the type to every item it creates.
         */
        public int itemType = VIEW_TYPE_CONTENT;

        public String sectionLeftTitle;
        public String sectionRightTitle;
        /**
         * Index of the owning section's header in the flat list, which GridSLM uses to group items
         * into sections.
         */
        public int sectionFirstPosition;

        public IconInfoDto iconInfo;

    }
}
