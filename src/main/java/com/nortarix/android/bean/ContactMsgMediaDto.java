/*
 * Holds the media parts of a message behind getters and setters: a text, a photo string and a
 * nested ContactMsgMediaChannelDto. The fields are private, so these accessors are the only way to
 * reach them, and each field starts as null.
 */
package com.nortarix.android.bean;

public class ContactMsgMediaDto extends BaseDto {
    private static final long serialVersionUID = -8880744078280588150L;
    private String txt;
    private ContactMsgMediaChannelDto channel;
    private String photo;
    public String getTxt() {
        return txt;
    }
    public void setTxt(String txt) {
        this.txt = txt;
    }
    public ContactMsgMediaChannelDto getChannel() {
        return channel;
    }
    public void setChannel(ContactMsgMediaChannelDto channel) {
        this.channel = channel;
    }
    public String getPhoto() {
        return photo;
    }
    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
