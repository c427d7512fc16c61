/*
 * Integer codes for channel content categories and for the input types of channel punches, plus
 * deprecated string forms of the category codes.
 */
package com.nortarix.android.constants;

public class ChannelCateConstants {

	/**
	 * TYPE_UNKNOW and TYPE_EMPTY are negative, so they never collide with the positive category
	 * codes 1 to 13.
	 */
	public static final int TYPE_UNKNOW = -1;
    public static final int TYPE_EMPTY = -999;

	public static final int TYPE_WORD = 1;
	public static final int TYPE_PIC = 2;
	public static final int TYPE_MUSIC = 3;
	public static final int TYPE_MOVIE = 4;
	public static final int TYPE_CHANNEL = 5;//重新开始栏目
	public static final int TYPE_VOTE = 6;
	public static final int TYPE_CARD = 7;
	public static final int TYPE_STICKER = 8;
	public static final int TYPE_WEB = 9;
	public static final int TYPE_PRODUCT = 10;
    public static final int TYPE_AUDIO = 11;
    public static final int TYPE_RADIO = 12;
    public static final int TYPE_VIDEO = 13;

	/**
	 * Punch types reuse the values 0 to 4, and 1 to 4 match TYPE_WORD to TYPE_MOVIE, so a bare
	 * value does not say which set it belongs to.
	 */
	public static final int CHANNEL_PUNCH_TYPE_NOINPUT = 0;//免输入
	public static final int CHANNEL_PUNCH_TYPE_SCALAR = 1;//纯文字
	public static final int CHANNEL_PUNCH_TYPE_PICTURE = 2;//纯图片
	public static final int CHANNEL_PUNCH_TYPE_MUSIC = 3;//纯音频
	public static final int CHANNEL_PUNCH_TYPE_MOVIE = 4;//视屏

    /**
     * Each deprecated string is the decimal text of its int code: CHANNEL_TYPE_EMPTY is "-999" and
     * CHANNEL_TYPE_SPECIAL is "5" from TYPE_CHANNEL; TYPE_AUDIO, TYPE_RADIO and TYPE_VIDEO have no
     * string form.
     */
    @Deprecated
    public final static String CHANNEL_TYPE_EMPTY = Integer.toString(TYPE_EMPTY);
    @Deprecated
    public final static String CHANNEL_TYPE_WORD = Integer.toString(TYPE_WORD);
    @Deprecated
    public final static String CHANNEL_TYPE_PIC = Integer.toString(TYPE_PIC);
    @Deprecated
    public final static String CHANNEL_TYPE_MUSIC = Integer.toString(TYPE_MUSIC);
    @Deprecated
    public final static String CHANNEL_TYPE_MOVIE = Integer.toString(TYPE_MOVIE);
    @Deprecated
    public final static String CHANNEL_TYPE_SPECIAL = Integer.toString(TYPE_CHANNEL);
    @Deprecated
    public final static String CHANNEL_TYPE_VOTE = Integer.toString(TYPE_VOTE);
    @Deprecated
    public final static String CHANNEL_TYPE_CARD = Integer.toString(TYPE_CARD);
    @Deprecated
    public final static String CHANNEL_TYPE_STICKER = Integer.toString(TYPE_STICKER);
    @Deprecated
    public final static String CHANNEL_TYPE_WEB = Integer.toString(TYPE_WEB);
    @Deprecated
    public final static String CHANNEL_TYPE_PRODUCT = Integer.toString(TYPE_PRODUCT);
    @Deprecated
    public final static String CHANNEL_TYPE_UNKNOW = Integer.toString(TYPE_UNKNOW);
	
}
