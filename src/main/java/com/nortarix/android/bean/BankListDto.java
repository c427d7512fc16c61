/*
 * Wraps the list of banks, each a BankInfoDto with id, name and icon.
 */
package com.nortarix.android.bean;

import java.util.List;

/**
 * 银行列表
 * 
 * 
 */
public class BankListDto extends BaseDto {

    private static final long serialVersionUID = -9075946826674914380L;

    /** 银行列表 */
    public List<BankInfoDto> banks;
}
