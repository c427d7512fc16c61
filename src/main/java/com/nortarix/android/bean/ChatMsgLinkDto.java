/*
 * Holds a link's url, description and thumbnail strings. The three-argument constructor sets them
 * in that order, and the no-argument one leaves them null.
 */
package com.nortarix.android.bean;

public class ChatMsgLinkDto extends BaseDto {
	private static final long serialVersionUID = 3083017923404559581L;
	public String link_url;
    public String link_desc;
    public String link_thumb;

    public ChatMsgLinkDto(String url, String desc, String thumb) {
        link_url = url;
        link_desc = desc;
        link_thumb = thumb;
    }
    
    public ChatMsgLinkDto() {
    	
   	 }
}
