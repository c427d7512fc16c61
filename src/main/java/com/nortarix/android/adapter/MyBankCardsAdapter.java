/*
 * Shows bank cards in a RecyclerView, followed by one extra footer row for adding a new card.
 * getItemCount always reserves the last position for that footer, and getItemViewType uses that to
 * choose a view type, which onCreateViewHolder turns into a layout and holder class.
 * onBindViewHolder fills only card rows, each from the list entry at the same position. setData
 * swaps the list and rebinds every row, while getItem returns the card at a position or null for
 * the footer.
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
import com.nortarix.android.bean.BankCardListDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.ImageUtils;

import java.util.List;

/**
 * T is only ever produced by an unchecked cast of a MyBankCardViewHolder or an AddBankViewHolder
 * in onCreateViewHolder, so it has to be a type both holders can be cast to.
 */
public class MyBankCardsAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<BankCardListDto.BankCardItemDto> mBankCards;
    /**
     * View type for a card row; getItemViewType returns it for every position except the last one.
     */
    public static int ITEM_TYPE_NORMAL_CARD = 1;
    public static int ITEM_TYPE_ADD_NEW_CARD = 2;

    /**
     * Passed as-is as both the width and the height of the requested logo image.
     */
    public static final int BANK_LOGO_WIDTH = 33;

    public MyBankCardsAdapter(Context ctx, List<BankCardListDto.BankCardItemDto> bankCards) {
        this.mContext = ctx;
        this.mBankCards = bankCards;
        this.mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Replaces the list reference and rebinds all rows; with a null list only the footer remains.
     */
    public void setData(List<BankCardListDto.BankCardItemDto> bankCards) {
        mBankCards = bankCards;
        notifyDataSetChanged();
    }

    /**
     * Counts one row per card plus the footer: three cards give 4, and a null list gives 1, which
     * makes position 0 the footer.
     */
    @Override
    public int getItemCount() {
        // add the footer
        return mBankCards == null ? 1 : mBankCards.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isFooterPosition(position) ? ITEM_TYPE_ADD_NEW_CARD : ITEM_TYPE_NORMAL_CARD;
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        // The footer holder keeps its inflated add-card layout unchanged, so it needs no binding.
        if (!isFooterPosition(position)) {
            BankCardListDto.BankCardItemDto itemDto = mBankCards.get(position);
            // Non-footer positions were created with ITEM_TYPE_NORMAL_CARD, so this holder is a
            // MyBankCardViewHolder.
            MyBankCardViewHolder normalHolder = (MyBankCardViewHolder)holder;
            normalHolder.mBankNameTv.setText(itemDto.bank.name);
            normalHolder.mCardNumberTv.setText(itemDto.card_number);
            // The card type label is a fixed string and does not come from itemDto.
            normalHolder.mCardTypeTv.setText("储蓄卡");
            normalHolder.mBankLogoNiv.setImageUrl(ImageUtils.formateImageUrl(itemDto.bank.icon
                    , BANK_LOGO_WIDTH, BANK_LOGO_WIDTH)
                    , VolleyTool.getInstance(mContext).getmImageLoader());

            // hide the last divide line
            if (position == getItemCount() - 2) {
                // The last card sits at getItemCount() - 2, just above the footer: with three
                // cards the count is 4, so position 2 hides its divider while positions 0 and 1
                // show theirs.
                normalHolder.mDivideLine.setVisibility(View.GONE);
            } else {
                // Set back explicitly because holders are recycled; without this, a holder that
                // last showed the final card would keep its divider hidden.
                normalHolder.mDivideLine.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public T onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == ITEM_TYPE_NORMAL_CARD) {
            View contentView = mInflater.inflate(R.layout.layout_bank_card_item, viewGroup, false);
            viewHolder = new MyBankCardViewHolder(contentView);
        } else if (viewType == ITEM_TYPE_ADD_NEW_CARD) {
            View contentView = mInflater.inflate(R.layout.layout_add_bank_card, viewGroup, false);
            viewHolder = new AddBankViewHolder(contentView);
        } else {
            // Rejects any view type other than the two constants defined above.
            throw new RuntimeException("WTF, unknow ViewHolder type");
        }
        return (T) viewHolder;
    }

    /**
     * The footer is always the last position, so its index moves with the size of the list.
     */
    private boolean isFooterPosition(int position) {
        return position == getItemCount() - 1;
    }

    public BankCardListDto.BankCardItemDto getItem(int position) {
        return isFooterPosition(position) ? null : mBankCards.get(position);
    }

    public static class MyBankCardViewHolder extends RecyclerView.ViewHolder {

        public View mParentView;
        public TextView mBankNameTv;
        public TextView mCardNumberTv;
        public TextView mCardTypeTv;
        public NetworkImageView mBankLogoNiv;
        public View mDivideLine;

        public MyBankCardViewHolder(View parentView) {
            super(parentView);
            this.mParentView = parentView;

            this.mBankNameTv = (TextView) mParentView.findViewById(R.id.bank_name_tv);
            this.mCardNumberTv = (TextView) mParentView.findViewById(R.id.bank_card_number_tv);
            this.mCardTypeTv = (TextView) mParentView.findViewById(R.id.bank_card_type_tv);
            this.mBankLogoNiv = (NetworkImageView) mParentView.findViewById(R.id.bank_logo_niv);
            this.mDivideLine = mParentView.findViewById(R.id.divide_line);
        }
    }

    public static class AddBankViewHolder extends RecyclerView.ViewHolder {

        public AddBankViewHolder(View parentView) {
            super(parentView);
        }
    }
}
