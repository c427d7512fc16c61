/*
 * Carries one page request's share or dialog parameters as plain fields and sits under the data
 * key of JsResponseDto. Only desc, link and thumb have setters, so the other fields can be set
 * only by reflection-based filling such as JSON parsing; without it, strings stay null and flags
 * false.
 */
package com.nortarix.android.webviewjavascriptbridge;

import java.io.Serializable;

/**
 * 网页分享 / 弹框的参数。type 为分享目标（wxsession、weibo、catalog…），datu 为大图，isDatuMod 为 true 时分享大图
 */
public class JsResponseDataDto implements Serializable {

    /**
     * A fixed serialVersionUID lets Java serialization read a stream written by any build that
     * uses this same value.
     */
    private static final long serialVersionUID = 4907128552873145092L;

    private String id;
    private String type;
    private String title;
    private String desc;
    private String link;
    private String thumb;
    private String datu;
    private String share_id;
    private boolean isDatuMod;
    private boolean hide_qrcode;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getDatu() {
        return datu;
    }

    public String getShare_id() {
        return share_id;
    }

    public boolean isDatuMod() {
        return isDatuMod;
    }

    public boolean isHide_qrcode() {
        return hide_qrcode;
    }
}
