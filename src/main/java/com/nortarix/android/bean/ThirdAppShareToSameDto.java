/*
 * Share request from another app: target channel id, picture Uri and text.
 */
package com.nortarix.android.bean;

import android.net.Uri;

public class ThirdAppShareToSameDto extends BaseDto {

    public long channel_id;

    public Uri picture_uri;

    public String txt;

}
