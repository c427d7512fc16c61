/*
 * Server-sent action: an id, a type string, cancel text, an int not_cancelable flag, a list of
 * options and one body. Each option carries a url, title, icon and method; the body carries a url,
 * content type, title, text, an MD5, a local url and a duration.
 */
package com.nortarix.android.bean;

import java.util.List;

public class RemoteActionDto extends BaseDto {
	
	/**
	 * Type and content-type string constants; the content-type ones are MIME strings, except
	 * "image".
	 */
	public static final String ACTION_TYPE_MENU = "menu";
	
	public static final String ACTION_TYPE_CHOICES = "choices";
	
	public static final String ACTION_TYPE_IMMEDIATE = "immediate";
	
	public static final String ACTION_CONTENT_TYPE_IMAGE = "image";
	
	public static final String ACTION_CONTENT_TYPE_TEXT = "text/plain";
	
	public static final String ACTION_CONTENT_TYPE_WEB = "text/html";
	
	private static final long serialVersionUID = 7820584512377799144L;

	public String id;
	
	public String type;
	
	public String cancel_text;
	
	public int not_cancelable;
	
	public List<ActionOptionDto> options;
	
	public ActionBodyDto body;
	
	public static class ActionOptionDto extends BaseDto{
		public String url;
		
		public String title;
		
		public String icon;
		
		public String method;
	}
	
	public static class ActionBodyDto extends BaseDto{
		
		public String url;
		
		public String content_type;
		
		public String title;
		
		public String text;
		
		public String content_md5;
		
		public String url_local;
		
		public int duration;
	}
}
