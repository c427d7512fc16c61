/*
 * Holds one web view action button's numeric id and display title.
 */
package com.nortarix.android.bean;

public class WebViewActionButtonDto extends BaseDto {
	private static final long serialVersionUID = 9186475921868498678L;
	public int id;
	public String title;

}
