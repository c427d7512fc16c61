/*
 * Declares nothing of its own; it carries only BaseDto members.
 */
package com.nortarix.android.bean;

/**
 * 联系人消息里的频道，客户端不读取其内容
 */
public class ContactMsgMediaChannelDto extends BaseDto {

    private static final long serialVersionUID = 1972082665712176084L;
}
