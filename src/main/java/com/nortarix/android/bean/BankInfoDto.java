/*
 * Describes one bank by its id, display name and icon, as embedded in card entries and listed in
 * BankListDto.
 */
package com.nortarix.android.bean;

/**
 * 银行信息
 * 
 * 
 */
public class BankInfoDto extends BaseDto {

    private static final long serialVersionUID = 1672424400348093712L;

    /** 银行ID（自增） */
    public long bank_id;
    /** 银行名称 */
    public String name;
    /** 银行ICON */
    public String icon;

}
