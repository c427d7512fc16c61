// Stand-in for the Sina Weibo SDK: a Weibo access token with its user id and expiry.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Keeps only token, user id and expiry; the SDK class also keeps a refresh token, which this stub
 * neither reads from the bundle nor stores.
 */
public class Oauth2AccessToken {

    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_UID = "uid";
    public static final String KEY_EXPIRES_IN = "expires_in";

    private String mToken = "";
    private String mUid = "";
    private long mExpiresTime = 0;

    public Oauth2AccessToken() {
    }

    /**
     * Reads a sign-in answer; expires_in is in seconds from now. Null when the bundle is null.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        if (values == null) {
            return null;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setToken(values.getString(KEY_ACCESS_TOKEN));
        token.setUid(values.getString(KEY_UID));
        String expiresIn = values.getString(KEY_EXPIRES_IN);
        if (!TextUtils.isEmpty(expiresIn)) {
            try {
                token.setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
            } catch (NumberFormatException e) {
                token.setExpiresTime(0);
            }
        }
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        mExpiresTime = expiresTime;
    }
}
