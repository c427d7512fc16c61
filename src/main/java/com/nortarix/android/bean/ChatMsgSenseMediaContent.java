/*
 * Declares no fields, so it holds only what BaseDto provides.
 */
package com.nortarix.android.bean;

/**
 * 分享帖子消息里的音乐 / 电影，客户端不读取其内容
 */
public class ChatMsgSenseMediaContent extends BaseDto {

    private static final long serialVersionUID = 6398369571487776706L;
}
