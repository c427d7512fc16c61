package com.nortarix.android.constants;

//   1文字  2图片  3音乐  4视频  0一键应答


public class ChannelCardModeContstants {

	/**
	 * Modes are the digits "0" to "4" held as strings, not ints.
	 */
	public static final String MODE_ONE_KEY = "0";// 一键应答
	public static final String MODE_NUMBER = "1";// 1文字
	public static final String MODE_PICTURE = "2";// 2图片
	public static final String MODE_MUSIC = "3";//3音乐  
	public static final String MODE_MOVIE = "4";//4视频 
	
}
