/*
 * Names the intent action and extras another app uses to hand a picture URI, text and channel id
 * to this app.
 */
package com.nortarix.android.utils;

/**
 * 第三方App分享内容併入same
 */
public class ThirdAppShareToSameUtils {
    /**
     * action第三方App可用此action開啟same
     */
    public static final String ACTION_SHARE_PICTURE_AND_TXT_TO_SAME = "com.nortarix.android.action_share_picture_and_txt_to_same";
    /**
     * same支援的image是相片uri
     */
    public static final String EXTRA_PICTURE_URI = "picture_uri";
    /**
     * Extra keys for the shared text and the target channel id.
     */
    public static final String EXTRA_TXT = "txt";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
}
