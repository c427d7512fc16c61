/*
 * Holds the details of one icon and exposes id, icon_url and price through the
 * IconOrderActivity.IconData interface, so an instance can be passed wherever that interface is
 * expected without its other fields.
 */
package com.nortarix.android.bean;

import com.nortarix.android.activity.IconOrderActivity;

public class IconInfoDto extends BaseDto implements IconOrderActivity.IconData {
	private static final long serialVersionUID = 6247058617873631322L;

	public int id;
	public String name;
	public String ename;
	public int category_id;
	public int is_count;
	public float price;
	public String iap_product_id;
	public String icon_url;
	public String pnum;
	@Override
	public int getIconId() {
		
		return id;
	}
	@Override
	public String getIconUrl() {
		
		return icon_url;
	}
	@Override
	public float getPrice() {
		
		return price;
	}

}
