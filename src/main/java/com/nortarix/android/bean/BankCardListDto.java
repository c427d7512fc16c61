/*
 * Holds the bank cards bound to a user as a list of card entries. Each entry carries its card
 * number, holder name, issuing bank id plus an embedded BankInfoDto, default and verified flags as
 * integers, and creation and update timestamps. The item class is a static nested class, so items
 * can be built without an enclosing list object.
 */
package com.nortarix.android.bean;

import java.util.List;

/**
 * 用户所绑定的银行卡
 * 
 * 
 */
public class BankCardListDto extends BaseDto {

    private static final long serialVersionUID = -1857128393255698390L;

    /** 银行卡Item列表 */
    public List<BankCardItemDto> cards;

    /** 用户银行卡Item Dto */
    public static class BankCardItemDto extends BaseDto {

        private static final long serialVersionUID = 7075585448021246389L;

        /** 银行卡ID */
        public long id;
        /** 用户ID */
        public long user_id;
        /** 卡号 */
        public String card_number;
        /** 开卡银行ID */
        public long bank_id;
        /** 开卡银行信息 */
        public BankInfoDto bank;
        /** 开户名 */
        public String card_name;
        /** 是否默认银行卡（1默认，0非默认） */
        public int is_default;
        /** 是否已认证 */
        public int verfied;
        /** 绑定时间（主要用来排序） */
        public long created_at;
        /** 更新时间 */
        public long update_at;

    }

}
