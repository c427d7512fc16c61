/*
 * Constants for chat message kinds: string notice codes and the integer type codes that
 * SocketBody.type is parsed against, plus a mapping of a few codes to short labels.
 */
package com.nortarix.android.service.socket;

public class MsgType {
	
	public static final String MSG_NOTICE_WR = "wr";
	public static final String MSG_NOTICE_CAC = "cac";

	public static final int TYPE_MSG_TXT = 1;
	// 赞
	public static final int TYPE_MSG_LOVE = 2;
	// 秒杀
	public static final int TYPE_MSG_CHANNEL = 3;
	/**
	 *　分析
	 */
	public static final int TYPE_MSG_SHARE_SENSE = 4;
	// system
	public static final int TYPE_MSG_SYS = 5;
	
	public static final int TYPE_MSG_PIC = 6;
	
	/**
	 * 语音消息
	 */
	public static final int TYPE_MSG_AUDIO = 7;
	
	/**
	 * 影视化（电影）
	 */
	public static final int TYPE_MSG_MOVIE = 8;

	/**
	 * 分享秒杀
	 */
	public static final int TYPE_MSG_SHARE_CHANNEL = 9;

	/**
	 * 投票
	 */
	public static final int TYPE_MSG_VOTE = 10;

	/**
	 * 贴图
	 */
	public static final int TYPE_MSG_STICKER = 11;

	/**
	 * 外链接分享
	 */
	public static final int TYPE_MSG_LINK = 12;

	/**
	 * 官方外链分享
	 */
	public static final int TYPE_MSG_OFFICAL_LINK = 13;

	/**
	 * 金色的爱
	 */
	public static final int TYPE_MSG_GOLDEN_LIKE = 14;

	/**
	 * 通知
	 */
	public static final int TYPE_MSG_NOTIFY = 15;

	/**
	 * 红包
	 */
	public static final int TYPE_MSG_HONGBAO = 17;

	/**
	 * Maps only the text, picture, audio and sticker codes to names. Every other value, for
	 * example 2, or 16, which has no constant, yields "others".
	 */
	public static String getEventTypeName(int type)
	{
		if (type == TYPE_MSG_TXT) return "txt";
		if (type == TYPE_MSG_PIC) return "picture";
		if (type == TYPE_MSG_AUDIO) return "audio";
		if (type == TYPE_MSG_STICKER) return "sticker";
		return "others";
	}
}
