/*
 * User punch limits: a window string, a limit count and today's total; it implements Serializable
 * directly.
 */
package com.nortarix.android.bean;

import java.io.Serializable;

public class UserPunchStateDto implements Serializable {

    private static final long serialVersionUID = 3120155936519450884L;

    public String window;

    public int limit_times;

    public int today_total;

}
