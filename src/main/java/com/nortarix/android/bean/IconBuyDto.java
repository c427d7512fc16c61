/*
 * Holds the numeric id, payment_id and order_id of an icon purchase.
 */
package com.nortarix.android.bean;

public class IconBuyDto extends BaseDto {
	private static final long serialVersionUID = 7191339966319931851L;
	public long id;
	public long payment_id;
	public long order_id;
}
