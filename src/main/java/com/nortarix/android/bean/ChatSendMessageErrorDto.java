/*
 * Carries a single public message string as its only data field.
 */
package com.nortarix.android.bean;

public class ChatSendMessageErrorDto extends BaseDto{
	private static final long serialVersionUID = -5310985396565760820L;
	public String message;
}
