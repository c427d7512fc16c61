/*
 * Adds no fields, so only what BaseDto defines is available.
 */
package com.nortarix.android.bean;

/**
 * 消息是否存在接口的 data，客户端不读取其内容
 */
public class MsgExistDataDto extends BaseDto {

    private static final long serialVersionUID = 7993788405184598860L;
}
