/*
 * Shows a channel's punch-record history as rows whose layout depends on the channel mode. The
 * mode from setConfig becomes the type string, "0", "1" or "2", that selects the no-input, scalar
 * or picture renderer. getView hands each item to ViewRendererGroup. The shared ListViewRenderer
 * base binds the date, time, highlight and divider, and adds a long-press delete that posts a
 * destroy request and asks ChannelCardHistoryActivity to reload. setHightlightRange marks items
 * created in [begin, end), and setDatas clears that range. setConfig does not redraw, so it should
 * be called before data is shown.
 */
package com.nortarix.android.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.BaseActivity;
import com.nortarix.android.activity.ChannelCardHistoryActivity;
import com.nortarix.android.activity.ImageViewActivity;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.CardHistoryItemDto;
import com.nortarix.android.bean.ChannelDetailConfigDto;
import com.nortarix.android.cache.MemoryCache;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.SquareRelativeLayout;
import com.nortarix.android.widget.genericViewRenderer.AbstractViewHolder;
import com.nortarix.android.widget.genericViewRenderer.AbstractViewRenderer;
import com.nortarix.android.widget.genericViewRenderer.AbstractViewRendererGroup;

import java.util.List;

public class CardHistoryNormalAdapter extends BaseAdapter {
    private Context mContext;
    private List<CardHistoryItemDto> mDatas;
    /**
     * Highlight window on created_at, with begin inclusive and end exclusive. Both are 0 initially
     * and -1 after setDatas, and either pair makes an empty window that highlights nothing.
     */
    private long mHighlightBegin;
    private long mHighlightEnd;
    /**
     * Channel mode, used as the renderer type for every row; renderers exist for 0, 1 and 2.
     */
    private int mMode;

    ViewRendererGroup mRenderers;
    ChannelDetailConfigDto mConfig;

    public CardHistoryNormalAdapter(Context context, List<CardHistoryItemDto> data) {
        mContext = context;
        mDatas = data;
        mRenderers = new ViewRendererGroup();
    }

    public void setDatas(List<CardHistoryItemDto> data) {
        mHighlightBegin = mHighlightEnd = -1;
        this.mDatas = data;
        this.notifyDataSetChanged();
    }

    public void setConfig(ChannelDetailConfigDto config) {
        mConfig = config;
        if (mConfig != null) {
            mMode = mConfig.mode;
        } else {
            // Without a config the mode falls back to 0, the no-input layout.
            mMode = 0;
        }
    }

    public void setHightlightRange(long begin, long end) {
        mHighlightBegin = begin;
        mHighlightEnd = end;
        // The range stays set until a later setDatas resets it to -1.
        this.notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // The item is removed locally first so the row disappears at once. Then, when hosted by
        // ChannelCardHistoryActivity, the adapter forces a reload from the server.
        mDatas.remove(position);
        this.notifyDataSetChanged();

        if (mContext instanceof ChannelCardHistoryActivity) {
            ((ChannelCardHistoryActivity) mContext).requestCardDataByForce();
        }
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas == null ? null : mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids are not used to tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The renderer group chooses the renderer through getType and binds this item to the row.
        return mRenderers.renderView(position, mDatas.get(position), convertView, parent);
    }

    public class ViewRendererGroup extends AbstractViewRendererGroup<CardHistoryItemDto> {
        @Override
        public String getType(CardHistoryItemDto data) {
            // The type comes from the adapter-wide mode, not from the item, so every row in the
            // list uses the same layout.
            return Integer.toString(mMode);
        }

        @Override
        public AbstractViewRenderer<?, ?>[] getViewRenderers() {
            // The order is no-input, scalar, picture, and each renderer declares its own holder
            // type string: 0, 1 and 2 respectively.
            return new AbstractViewRenderer<?, ?>[] {
                    ListViewRenderer.creator(mContext, CardHistoryNormalAdapter.this, ListViewHolder.class, NoInputViewRenderer.class),
                    ListViewRenderer.creator(mContext, CardHistoryNormalAdapter.this, ListViewHolder.class, ScalarViewRenderer.class),
                    ListViewRenderer.creator(mContext, CardHistoryNormalAdapter.this, ListViewHolder.class, PictureViewRenderer.class)
            };
        }

    }

    /**
     * Holds the views shared by every layout; inputTv is filled only by the scalar renderer and
     * image only by the picture renderer.
     */
    public static class ListViewHolder extends AbstractViewHolder<CardHistoryItemDto> {
        TextView timeTv;
        TextView dateTv;
        View divide_line_iv;
        View hightlightedView;
        NetworkImageView image;
        TextView inputTv;
    }

    public static abstract class ListViewRenderer extends AbstractViewRenderer<CardHistoryItemDto, ListViewHolder> {

        @Override
        public void configViewHolder(ListViewHolder holder, View convertView) {
            holder.hightlightedView = convertView.findViewById(R.id.highlighted);
            holder.dateTv = (TextView) convertView.findViewById(R.id.card_date_tv);
            holder.timeTv = (TextView) convertView.findViewById(R.id.card_time_tv);
            holder.divide_line_iv = convertView.findViewById(R.id.divide_line_iv);
        }

        @Override
        public void updateView(int position, final ListViewHolder holder) {
            if (holder.data != null) {
                // created_at is passed to StringUtils.formatDate as a string; the 12-hour time is
                // upper-cased so the AM/PM marker reads in capitals.
                holder.timeTv.setText(StringUtils.formatDate(holder.data.created_at + "", "hh:mm a").toUpperCase());
                holder.dateTv.setText(StringUtils.formatDate(holder.data.created_at + "", "MM-dd"));

                if (isHighlighted(holder)) {
                    holder.hightlightedView.setVisibility(View.VISIBLE);
                } else {
                    holder.hightlightedView.setVisibility(View.GONE);
                }

                // Not every layout has a divider, hence the null check.
                if (holder.divide_line_iv != null) {
                    // The last row hides its divider with INVISIBLE, which keeps its space; e.g.
                    // with 5 items only position 4 hides it.
                    if (position >= mAdapter.getCount() - 1) {
                        holder.divide_line_iv.setVisibility(View.INVISIBLE);
                    } else {
                        holder.divide_line_iv.setVisibility(View.VISIBLE);
                    }
                }

                // Set on every bind so that a recycled row acts on the item it now shows.
                holder.convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Deletion is offered only when the host is ChannelCardHistoryActivity and
                        // its checkUser() passes; the long press is consumed either way.
                        if (mContext instanceof ChannelCardHistoryActivity && ((ChannelCardHistoryActivity) mContext).checkUser()) {
                            DialogUtils.showDialog(mContext, mContext.getString(R.string.tv_remove_punch_card_record), null, new DialogUtils.DialogButton[]{
                                    new DialogUtils.DialogButton() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            BaseActivity ctx = (BaseActivity) mContext;
                                            // The record id goes into the path
                                            // /punch/record/<id>/destroy, and on success the
                                            // activity reloads its card data by force.
                                            ctx.getHttpAPIShortcuts().postEmptyDTOTransparent(String.format("/punch/record/%s/destroy", holder.data.id), null, new HttpAPI.Listener<BaseDto>() {
                                                @Override
                                                public void onSuccess(BaseDto data, String tip) {
                                                    super.onSuccess(data, tip);

                                                    ((ChannelCardHistoryActivity) mContext).requestCardDataByForce();
                                                }
                                            });
                                            // The memory cache is cleared as soon as the request
                                            // is sent, before its result is known.
                                            MemoryCache.clearAllCache();
                                        }

                                        @Override
                                        public String getTitle() {
                                            return mContext.getString(R.string.dialog_title_confirm_ok);
                                        }
                                    }, null
                            });
                        }
                        return true;
                    }
                });
            }
        }

        protected boolean isHighlighted(ListViewHolder holder) {
            CardHistoryNormalAdapter adapter = (CardHistoryNormalAdapter) mAdapter;
            // Half-open range test: with begin 1000 and end 2000, created_at 1000 is highlighted
            // but 2000 is not.
            return holder.data.created_at >= adapter.mHighlightBegin && holder.data.created_at < adapter.mHighlightEnd;
        }
    }

    public static class NoInputViewRenderer extends ListViewRenderer {
        @Override
        public String getHolderType() {
            // Matches the mode string "0" that getType returns.
            return Integer.toString(0);
        }

        @Override
        public View createView(int position, ViewGroup parent, CardHistoryItemDto data) {
            return inflater.inflate(R.layout.layout_card_history_noinput_list_item, parent, false);
        }
    }

    public static class ScalarViewRenderer extends ListViewRenderer {


        @Override
        public String getHolderType() {
            // Matches the mode string "1" that getType returns.
            return Integer.toString(1);
        }

        @Override
        public View createView(int position, ViewGroup parent, CardHistoryItemDto data) {
            return inflater.inflate(R.layout.layout_card_history_scalar_list_item, parent, false);
        }

        @Override
        public void configViewHolder(ListViewHolder holder, View convertView) {
            super.configViewHolder(holder, convertView);


            holder.inputTv = (TextView) convertView.findViewById(R.id.card_input_tv);
            // card_time_tv and card_date_tv are fetched again after the base lookup, and the time
            // text is set to an opaque grey.
            holder.timeTv = (TextView) convertView.findViewById(R.id.card_time_tv);

            int color = 0xFF808080;
            holder.timeTv.setTextColor(color);

            holder.dateTv = (TextView) convertView.findViewById(R.id.card_date_tv);
        }

        @Override
        public void updateView(int position, ListViewHolder holder) {
            super.updateView(position, holder);

            // "?" is shown when the item has no content or the adapter has no config to build a
            // summary with.
            String summary = "?";
            if (holder.data != null && holder.data.content != null) {
                CardHistoryNormalAdapter adapter = (CardHistoryNormalAdapter) mAdapter;
                if (adapter.mConfig != null) {
                    summary = holder.data.content.getScalarSummary(adapter.mConfig);
                }

                // Only a positive timestamp overrides the date and time that the base class set.
                if (holder.data.created_at > 0) {
                    // The comma in the pattern acts as a split marker. The text before it becomes
                    // the date, now with the year, and the text after it replaces the time; this
                    // time is not upper-cased, unlike the base class's.
                    String text = StringUtils.formatDate(holder.data.created_at + "", "yyyy-MM-dd,hh:mm aa");
                    int spacePos = text.indexOf(',');
                    holder.dateTv.setText(text.substring(0, spacePos));
                    holder.timeTv.setText(text.substring(spacePos + 1));
                }
            }
            holder.inputTv.setText(summary);
        }
    }

    public static class PictureViewRenderer extends ListViewRenderer {


        @Override
        public String getHolderType() {
            // Matches the mode string "2" that getType returns.
            return Integer.toString(2);
        }

        @Override
        public View createView(int position, ViewGroup parent, CardHistoryItemDto data) {
            return inflater.inflate(R.layout.layout_card_history_picture_grid_item, parent, false);
        }

        @Override
        public void configViewHolder(ListViewHolder holder, View convertView) {
            super.configViewHolder(holder, convertView);
            // Reads holder.convertView, so the row view must already be stored in the holder, and
            // the picture layout's root must be a SquareRelativeLayout.
            SquareRelativeLayout layout = (SquareRelativeLayout) holder.convertView;
            layout.setColumnCount(1);

            holder.image = (NetworkImageView) convertView.findViewById(R.id.image);
        }

        @Override
        public void updateView(int position, final ListViewHolder holder) {
            super.updateView(position, holder);

            // content.value1 carries the image URL; with no URL the row shows no picture and has
            // no tap action.
            if (holder.data != null && holder.data.content != null && !StringUtils.isEmpty(holder.data.content.value1)) {
                holder.image.setVisibility(View.VISIBLE);
                // A 120 dp thumbnail converted to pixels and requested as a square.
                int w = DisplayUtils.dip2px(mContext, 120);
                holder.image.setImageUrl(ImageUtils.formateImageUrl(holder.data.content.value1, w, w), VolleyTool.getInstance(mContext).getmImageLoader());
                holder.convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NBSEventTrace.onClickEvent(view);
                        Intent i = new Intent(mContext, ImageViewActivity.class);
                        // The full, unresized URL is passed to the viewer, not the thumbnail URL.
                        i.putExtra("url", holder.data.content.value1);
                        mContext.startActivity(i);
                    }
                });
            } else {
                // INVISIBLE keeps the image's space, and clearing the listener stops a recycled
                // row from opening the previous item's picture.
                holder.image.setVisibility(View.INVISIBLE);
                holder.convertView.setOnClickListener(null);
            }
        }
    }

}
