/*
 * Extends RemoteActionDto with fields for locally configured actions: condition strings, an on
 * value, a by_pass_continuous_close_check flag and an appearance_count. It also adds constants
 * that name the action types and the condition prefixes.
 */
package com.nortarix.android.bean;

import android.text.TextUtils;

public class LocalActionDto extends RemoteActionDto {

    public static final String ACTION_TYPE_MODEL = "model";

    public static final String ACTION_TYPE_SPLASH = "splash";

    public static final String ACTION_CONDITION_PREFIX_TIME = "time";

    public static final String ACTION_CONDITION_PREFIX_CHECK = "check";

    public static final String ACTION_CONDITION_PREFIX_DATE = "date";

    public static final String ACTION_CONDITION_PREFIX_SAME = "same";

    public static final String ACTION_CONDITION_PREFIX_MY = "my";

    public static final String ACTION_CONDITION_PREFIX_HEALTH = "health";

    public static final String ACTION_CONDITION_PREFIX_DOWNLOADED = "downloaded";

    private static final long serialVersionUID = 1342384033799997088L;

    public String[] conditions;

    public String on;

    public int by_pass_continuous_close_check;

    public int appearance_count;

    /**
     * Example: with id empty and body.url_local empty it returns body.url; with body null it
     * returns null; a non-empty id is returned before body is checked.
     */
    public String getId() {
        // id may be empty in local configuration, so the body url is used instead.
        return !TextUtils.isEmpty(id) ? id : (body == null) ? null : TextUtils.isEmpty(body.url_local) ? body.url : body.url_local;
    }

}
