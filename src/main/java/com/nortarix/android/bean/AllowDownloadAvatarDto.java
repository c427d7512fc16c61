/*
 * Wraps one integer permission flag from the server, exposed read-only through getIs_download.
 */
package com.nortarix.android.bean;

public class AllowDownloadAvatarDto extends BaseDto {

    private static final long serialVersionUID = 3213672806955107832L;

    // 0 不允许保存头像/图片
    private int is_download;

    public int getIs_download() {
        return is_download;
    }
}
