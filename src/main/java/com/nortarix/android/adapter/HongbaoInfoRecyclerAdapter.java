/*
 * Shows the details of one red packet in a RecyclerView: a header with the payer, the message, the
 * claim progress and the current user's own share, then one row per recipient, then a footer.
 * Positions map as header at 0, recipients at 1 to n and footer at n+1. getItemViewType derives
 * the type from the position, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it from mHongbaoInfoDto. The constructor works out once which row claimed
 * the most, and isRicher uses that to add a badge to that row. Whether the current user is a
 * recipient decides if the footer's detail link is shown and wired.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.WebViewActivity;
import com.nortarix.android.bean.HongbaoStatusDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.SameCommonUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.TimeUtils;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

/**
 * Holders are cast to T without a check, so T must accept all three holder classes.
 */
public class HongbaoInfoRecyclerAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    /**
     * View types: header 1, receiver 2, footer 3.
     */
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = TYPE_HEADER + 2;
    public static final int TYPE_RECEIVER = TYPE_HEADER + 1;

    /**
     * Avatar sizes in dp for the payer and for the recipients, converted to pixels on each bind.
     */
    public static final int AVATAR_BIG_WIDTH = 90;
    public static final int AVATAR_SMALL_WIDTH = 33;

    private HongbaoStatusDto.HongbaoInfoDto mHongbaoInfoDto;
    private Context mContext;
    /**
     * Defaults to 1, the first recipient row; with no recipients it stays 1, which is then the
     * footer, and isRicher is only checked for receiver rows.
     */
    private int mTheRicher = 1;
    private LayoutInflater mInflater;

    public HongbaoInfoRecyclerAdapter(Context context, HongbaoStatusDto.HongbaoInfoDto dto) {
        mContext = context;
        mHongbaoInfoDto = dto;
        mInflater = LayoutInflater.from(mContext);
        caculateRicherMan();
    }

    // Adapter position (header at 0) of the recipient who claimed the largest amount
    private void caculateRicherMan() {
        if (mHongbaoInfoDto == null) {
            return;
        }
        if (mHongbaoInfoDto.recipients == null || mHongbaoInfoDto.recipients.size() <= 0) {
            return;
        }
        int theRichIndex = 0;
        // Strict less-than keeps the earliest recipient on a tie. Example: amounts 50, 120 and 120
        // give index 1.
        for (int i = 1; i < mHongbaoInfoDto.recipients.size(); i++) {
            if (mHongbaoInfoDto.recipients.get(theRichIndex).claimed_amount < mHongbaoInfoDto.recipients.get(i).claimed_amount) {
                theRichIndex = i;
            }
        }
        // Adds 1 to turn the list index into an adapter position, because of the header; the
        // example above yields row 2.
        mTheRicher = theRichIndex + 1;
    }

    private HongbaoStatusDto.HongbaoUserInfoDto findMyself() {
        if (mHongbaoInfoDto == null) {
            return null;
        }
        if (mHongbaoInfoDto.recipients == null || mHongbaoInfoDto.recipients.size() <= 0) {
            return null;
        }
        for (HongbaoStatusDto.HongbaoUserInfoDto recipient : mHongbaoInfoDto.recipients) {
            // The first recipient whose id equals the local user's id is returned.
            if (recipient.id == LocalUserInfoUtils.getUserInfo().getUserId()) {
                return recipient;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // Recipients plus a header and a footer; for example, 3 recipients give 5 items.
        // mHongbaoInfoDto must be non-null here.
        return (mHongbaoInfoDto.recipients == null ? 0 : mHongbaoInfoDto.recipients.size()) + 1 + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            HeaderViewHolder headerVh = (HeaderViewHolder) holder;
            headerVh.payerTv.setText(mContext.getString(R.string.tv_hongbao_header_payer, mHongbaoInfoDto.payer.username));
            headerVh.messageTv.setText(mHongbaoInfoDto.getMessage());
            // Progress is written only when maximum_recipients is above zero; otherwise the status
            // view keeps whatever it last showed.
            if (mHongbaoInfoDto.maximum_recipients > 0) {
                int count = mHongbaoInfoDto.recipients == null ? 0 : mHongbaoInfoDto.recipients.size();
                String hongbaoStatus = count + "/" + mHongbaoInfoDto.maximum_recipients + "个红包";
                if (mHongbaoInfoDto.maximum_recipients <= count) {//如果红包已经领完
                    // Recipients cannot be empty here, because count is at least
                    // maximum_recipients, which is above zero. The latest claimed_at is found in
                    // this loop.
                    long maxReceiveTime = 0;
                    for (HongbaoStatusDto.HongbaoUserInfoDto dto : mHongbaoInfoDto.recipients) {
                        if (dto.claimed_at > maxReceiveTime) {
                            maxReceiveTime = dto.claimed_at;
                        }
                    }
                    // Example: created_at 1000 and a last claim at 1090 pass 90 seconds to
                    // TimeUtils.timeInterval.
                    long interval = maxReceiveTime - mHongbaoInfoDto.created_at;//单位秒
                    hongbaoStatus = hongbaoStatus + " " + TimeUtils.timeInterval(interval) + "抢完";
                }
                headerVh.mGroupHongbaoStatusTv.setText(hongbaoStatus);
            }
            // The payer avatar string is used as a format pattern and filled with the pixel width
            // and height.
            headerVh.avatarNiv.setImageUrl(String.format(mHongbaoInfoDto.payer.avatar, DisplayUtils.dip2px(mContext, AVATAR_BIG_WIDTH), DisplayUtils.dip2px(mContext, AVATAR_BIG_WIDTH)), VolleyTool.getInstance(mContext).getmImageLoader());
            HongbaoStatusDto.HongbaoUserInfoDto myselfDto = findMyself();
            if (myselfDto != null) {
                headerVh.myMoneyLl.setVisibility(View.VISIBLE);
                // claimed_amount is in cents: 1234 / 100f gives 12.34, printed with two decimals.
                headerVh.myMoneyTv.setText(mContext.getString(R.string.my_balance_number, String.format("%.2f", (myselfDto.claimed_amount / 100f))));
            } else {
                headerVh.myMoneyLl.setVisibility(View.GONE);
            }
        } else if (getItemViewType(position) == TYPE_FOOTER) {
            // The click is wired only for a recipient; for anyone else onCreateViewHolder has
            // already hidden this link.
            if (mHongbaoInfoDto.isRecipientsContainsCurrentUser()) {
                FooterViewHolder footerVh = (FooterViewHolder) holder;
                footerVh.checkTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        WebViewActivity.start(mContext, "https://wallet.example/payment/payment-purse-detail-list.html#no-control", "明细");
                    }
                });
            }
        } else if (getItemViewType(position) == TYPE_RECEIVER) {
            ReceiverViewHolder receiverVh = (ReceiverViewHolder) holder;
            // Subtracts 1 for the header, so row 1 shows recipient 0.
            HongbaoStatusDto.HongbaoUserInfoDto recevierDto = mHongbaoInfoDto.recipients.get(position - 1);
            receiverVh.receiverNameTv.setText(recevierDto.username);
            if (recevierDto.claimed_at <= 0) {//如果红包未领取
                receiverVh.receiveTimeTv.setVisibility(View.GONE);
            } else {
                receiverVh.receiveTimeTv.setVisibility(View.VISIBLE);
                // claimed_at is in seconds and is scaled to milliseconds for formatDate.
                receiverVh.receiveTimeTv.setText(StringUtils.formatDate(recevierDto.claimed_at * 1000, "MM - dd HH:mm"));
            }
            if (recevierDto.claimed_amount > 0) {
                receiverVh.receiveMoneyTv.setVisibility(View.VISIBLE);
                receiverVh.receiveMoneyTv.setText(SameCommonUtils.formatNormalMoney(recevierDto.claimed_amount));
            } else {
                receiverVh.receiveMoneyTv.setVisibility(View.GONE);
            }
            // The badge is set or cleared on every bind so that a recycled holder does not keep it
            // from another row.
            if (isRicher(position)) {
                receiverVh.receiveMoneyTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hongbao_richer, 0, 0, 0);
            } else {
                receiverVh.receiveMoneyTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            receiverVh.receiverAvatarNiv.setImageUrl(ImageUtils.formateImageUrl(recevierDto.avatar, DisplayUtils.dip2px(mContext, AVATAR_SMALL_WIDTH), DisplayUtils.dip2px(mContext, AVATAR_SMALL_WIDTH)), VolleyTool.getInstance(mContext).getmImageLoader());
        }
    }

    @Override
    public T onCreateViewHolder(ViewGroup viewGroup, int type) {
        T holder = null;
        View contentView = null;
        if (type == TYPE_HEADER) {
            contentView = mInflater.inflate(R.layout.layout_hongbao_info_header, viewGroup, false);
            holder = (T) new HeaderViewHolder(contentView);
        } else if (type == TYPE_FOOTER) {
            contentView = mInflater.inflate(R.layout.layout_hongbao_info_footer, viewGroup, false);
            // Footer visibility is decided once, at inflation, since the recipient check does not
            // depend on position.
            if (!mHongbaoInfoDto.isRecipientsContainsCurrentUser()) {//如果自己不是红包的接受者(红包的付款者/第三方), 不显示"查看明细"字样
                TextView titleView = (TextView) contentView.findViewById(R.id.hongbao_check_my_payments_tv);
                titleView.setVisibility(View.GONE);
                TextView descTv = (TextView) contentView.findViewById(R.id.hongbao_footer_desc_tv);
                descTv.setVisibility(View.GONE);
            }
            holder = (T) new FooterViewHolder(contentView);
        } else if (type == TYPE_RECEIVER) {
            contentView = mInflater.inflate(R.layout.layout_hongbao_info_receiver, viewGroup, false);
            holder = (T) new ReceiverViewHolder(contentView);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return TYPE_HEADER;
        } else if (isFooter(position)) {
            return TYPE_FOOTER;
        } else if ((position >= 0) && (position < getItemCount() - 1)) {
            return TYPE_RECEIVER;
        }
        throw new RuntimeException("WTF, un-know item type");
    }

    public boolean isHeader(int position) {
        return position == 0;
    }

    public boolean isFooter(int position) {
        return position == getItemCount() - 1;
    }


    public boolean isRicher(int position) {
        // Compares with the row position precomputed in the constructor, which is why the badge
        // needs no loop at bind time.
        return (position == mTheRicher);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        protected TextView payerTv;
        protected TextView messageTv;
        protected RoundedCornerNetworkImageView avatarNiv;
        protected TextView myMoneyTv;
        protected View myMoneyLl;
        protected TextView mGroupHongbaoStatusTv;

        public HeaderViewHolder(View parent) {
            super(parent);
            payerTv = (TextView) parent.findViewById(R.id.hongbao_payer_tv);
            messageTv = (TextView) parent.findViewById(R.id.hongbao_message_tv);
            avatarNiv = (RoundedCornerNetworkImageView) parent.findViewById(R.id.hongbao_payer_avatar_niv);
            myMoneyTv = (TextView) parent.findViewById(R.id.my_hongbao_money_tv);
            myMoneyLl = parent.findViewById(R.id.my_hongbao_ll);
            mGroupHongbaoStatusTv = (TextView) parent.findViewById(R.id.hongbao_group_status_tv);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        protected TextView checkTv;

        public FooterViewHolder(View parent) {
            super(parent);
            checkTv = (TextView) parent.findViewById(R.id.hongbao_check_my_payments_tv);
        }
    }

    public static class ReceiverViewHolder extends RecyclerView.ViewHolder {
        protected TextView receiverNameTv;
        protected TextView receiveTimeTv;
        protected TextView receiveMoneyTv;
        protected RoundedCornerNetworkImageView receiverAvatarNiv;

        public ReceiverViewHolder(View parent) {
            super(parent);
            receiverNameTv = (TextView) parent.findViewById(R.id.hongbao_receiver_name_tv);
            receiveTimeTv = (TextView) parent.findViewById(R.id.hongbao_receive_time_tv);
            receiveMoneyTv = (TextView) parent.findViewById(R.id.hongbao_receive_money_tv);
            receiverAvatarNiv = (RoundedCornerNetworkImageView) parent.findViewById(R.id.hongbao_receiver_avatar_niv);
        }
    }
}
