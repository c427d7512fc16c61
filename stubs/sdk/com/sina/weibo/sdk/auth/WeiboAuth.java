// Stand-in for the Sina Weibo SDK: what a Weibo sign-in asks for (app key, redirect page, scope);
// the stand-in sign-in asks no server, so it keeps none of it.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
    }
}
