/*
 * Adds no fields, so only what BaseDto defines is available.
 */
package com.nortarix.android.bean;

/**
 * 通知列表的一项，客户端不读取其内容
 */
public class NoticeDetailDtoNew extends BaseDto {

    private static final long serialVersionUID = 2672024171614735723L;
}
