/*
 * Holds mutable share content: title, text, link, a local image, image urls, audio, a style, a
 * Qzone flag and a QR-code flag. Every field has a plain getter and setter, and none of them
 * checks its input. Whatever code fills the object decides which fields are set; the rest keep
 * null, 0 or false.
 */
package com.nortarix.android.bean;

import java.util.ArrayList;

/**
 * 分享到 QQ / QQ 空间的内容。style 取 ShareApi.SHARE_STYLE_*
 */
public class ShareDto extends BaseDto {

    private static final long serialVersionUID = -6280377263514972135L;

    private String title;
    private String txt;
    private String link;
    private String local_img;
    private ArrayList<String> img_urls;
    private String audio;
    private int style;
    private boolean isQzone;
    private boolean hide_qrcode;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLocal_img() {
        return local_img;
    }

    public void setLocal_img(String local_img) {
        this.local_img = local_img;
    }

    public ArrayList<String> getImg_urls() {
        return img_urls;
    }

    /**
     * Takes a concrete ArrayList rather than a List and stores the reference given, so later
     * changes to that list show through getImg_urls.
     */
    public void setImg_urls(ArrayList<String> img_urls) {
        this.img_urls = img_urls;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public boolean isQzone() {
        return isQzone;
    }

    public void setIsQzone(boolean isQzone) {
        this.isQzone = isQzone;
    }

    public boolean isHide_qrcode() {
        return hide_qrcode;
    }

    public void setHide_qrcode(boolean hide_qrcode) {
        this.hide_qrcode = hide_qrcode;
    }
}
