/*
 * Holds the media parts of a chat message: text, photo, audio, duration, sticker fields, link, and
 * nested sense and channel objects. Plain getters and setters expose them, and merge overlays the
 * present values of a second instance onto this one.
 */
package com.nortarix.android.bean;

import com.nortarix.android.utils.StringUtils;

public class ChatMsgMediaNew extends BaseDto {
    private static final long serialVersionUID = 1271867896236170431L;
    /**
     * 多媒体内容
     */
	public String txt;
	public String photo;
    public String audio;
	public String duration;
    public String sticker_img_url;
    public long sticker_template_id;
    public ChatMsgSense sense;
    public ChatMsgChannel channel;
	public ChatMsgSticker sticker;
    public ChatMsgLinkDto link;
    /**
     * Copies only values present in the incoming media: strings when non-empty and objects when
     * non-null, so existing values survive partial updates. For example, merging txt "" and photo
     * "p2" into txt "hi" and photo "p1" keeps "hi" and sets "p2". sticker_template_id and link are
     * never merged, and a null argument changes nothing.
     */
    public void merge(ChatMsgMediaNew media) {
        if (media != null) {
            if (StringUtils.isNotEmpty(media.txt)) {
                txt = media.txt;
            }

            if (StringUtils.isNotEmpty(media.photo)) {
                photo = media.photo;
            }

            if (StringUtils.isNotEmpty(media.audio)) {
                audio = media.audio;
            }

            if (StringUtils.isNotEmpty(media.sticker_img_url)) {
                sticker_img_url = media.sticker_img_url;
            }
            
            if(media.channel != null) {
            	channel = media.channel;
            }
            
            if(media.sense != null) {
            	sense = media.sense;
            }
            
            if(media.sticker != null) {
                sticker = media.sticker;
            }

            if(StringUtils.isNotEmpty(media.duration)) {
                duration = media.duration;
            }
        }
    }
    
    public String getDuration(){
    	return duration;
    }
    
    public void setDuration(String duration){
    	this.duration = duration;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public ChatMsgChannel getChannel() {
        return channel;
    }

    public void setChannel(ChatMsgChannel channel) {
        this.channel = channel;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getSticker_img_url() {
        return sticker_img_url;
    }

    public void setSticker_img_url(String sticker_img_url) {
        this.sticker_img_url = sticker_img_url;
    }

    public ChatMsgSense getSense() {
        return sense;
    }

    public void setSense(ChatMsgSense sense) {
        this.sense = sense;
    }

    public ChatMsgSticker getSticker() {
        return sticker;
    }

    public void setSticker(ChatMsgSticker sticker) {
        this.sticker = sticker;
    }

    public long getSticker_template_id() {
        return sticker_template_id;
    }

    public void setSticker_template_id(long sticker_template_id) {
        this.sticker_template_id = sticker_template_id;
    }
}
