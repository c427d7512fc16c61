/*
 * Server configuration: API, chat and cloud base URLs, a registration and login order, Android
 * version and video settings, music permissions and local actions. getBase_cloud_url and
 * getBaseCloudLists normalise hosts into http URLs, and the list form is cached after its first
 * build. getVideoSettings turns the Android block into camera settings and keeps the defaults for
 * unset values.
 */
package com.nortarix.android.bean;

import android.net.Uri;

import com.android.grafika.CameraController;
import com.nortarix.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ServerConfigDto extends BaseDto {

    private static final long serialVersionUID = -5145280802868552805L;

    private int version;

    /**
     * Android block: version thresholds and download info, video error texts, and capture tuning
     * values, some of which getVideoSettings reads.
     */
    public static class AndroidConfigDto {

        /** 支持的最低版本 */
        public int support_version;

        /** 最新版本 */
        public int latest_version;

        /** 最新版本更新信息 */
        public String latest_message;

        /** 最新版本下载地址 */
        public String latest_url;

        public String no_video_capture_error;

        public String no_video_pick_error;

        public int video_fps;

        public int audio_bitrate;

        public float video_preview_ratio;

        public int video_preview_size;

        /**
         * Starts at 3 on construction rather than 0.
         */
        public int video_reverse_reduce = 3;

        public boolean video_support_force_fps;

    }

    /**
     * Listening and download permissions are int flags rather than booleans, each paired with an
     * alert text.
     */
    public static class ServerConfigMusicDto {
        /** 版权标记图片 */
        public String copyright_icon;

        /** 是否允许试听 */
        public int allow_listen;

        /** 试听提示 */
        public String listen_alert;

        /** 是否允许下载 */
        public int allow_download;

        /** 下载提示 */
        public String download_alert;
    }

    /** 注册，登陆顺序 */
    private List<String> reg_order;

    private String base_api_url;

    private String base_cloud_url;

    public List<String> base_cloud_list;

    private String base_apichat_url;

    /** 授权登陆的提示 */
    private String auth_mobile;

    public AndroidConfigDto android_2;

    public ServerConfigMusicDto music;

    public LocalActionsDto actions;

    /**
     * Cache that getBaseCloudLists fills on its first successful build; it is not refreshed if
     * base_cloud_list changes later.
     */
    private List<Uri> baseCloudURIList;

    public List<String> getReg_order() {
        return reg_order;
    }

    public void setReg_order(List<String> reg_order) {
        this.reg_order = reg_order;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getBase_cloud_url() {
        String ret;
        if (StringUtils.isNotEmpty(base_cloud_url)) {
            if (!base_cloud_url.startsWith("http")) {
                ret = "http://" + base_cloud_url;
            } else {
                ret = base_cloud_url;
            }
        } else {
            ret = "http://static.example";
        }
        return ret;
    }

    public List<Uri> getBaseCloudLists() {
        // Once built, the cached list is returned unchanged. While base_cloud_list is null the
        // result is null, and the build is tried again on the next call.
        if (baseCloudURIList != null) {
            return baseCloudURIList;
        }
        if (base_cloud_list != null) {
            baseCloudURIList = new ArrayList<Uri>(base_cloud_list.size());
            for (String host : base_cloud_list) {
                Uri temp;
                // Same prefix rule as getBase_cloud_url, applied to each host.
                if (host.startsWith("http")) {
                    temp = Uri.parse(host);
                } else {
                    temp = Uri.parse("http://" + host);
                }
                if (temp != null) {
                    baseCloudURIList.add(temp);
                }
            }
        }
        return baseCloudURIList;
    }

    public void setBase_cloud_url(String base_cloud_url) {
        this.base_cloud_url = base_cloud_url;
    }

    public String getBase_api_url() {
        return base_api_url;
    }

    public void setBase_api_url(String base_api_url) {
        this.base_api_url = base_api_url;
    }

    public String getBase_apichat_url() {
        return base_apichat_url;
    }

    public void setBase_apichat_url(String base_apichat_url) {
        this.base_apichat_url = base_apichat_url;
    }

    public String getAuth_mobile() {
        return auth_mobile;
    }

    public void setAuth_mobile(String auth_mobile) {
        this.auth_mobile = auth_mobile;
    }

    public CameraController.Settings getVideoSettings() {
        // Creates a fresh Settings on each call. Each server value replaces the default only when
        // positive, and the preview ratio only when above 0.01, so a video_fps of 0 keeps the
        // default while 30 sets 30.
        CameraController.Settings s = new CameraController.Settings();
        if (android_2 != null) {
            if (android_2.video_fps > 0) {
                s.FPS = android_2.video_fps;
            }
            if (android_2.video_preview_size > 0) {
                s.PreviewSize = android_2.video_preview_size;
            }
            if (android_2.video_preview_ratio > 0.01F) {
                s.PreviewRatio = android_2.video_preview_ratio;
            }
            if (android_2.audio_bitrate > 0) {
                s.AudioBitRate = android_2.audio_bitrate;
            }
        }
        return s;
    }
}
