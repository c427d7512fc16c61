/*
 * Radio order record: product snapshot with type and price, linked sense and payment ids, an
 * order_call string, extra song, user, channel and friend ids in order_extra, a delivery address
 * and a server status string.
 */
package com.nortarix.android.bean;

public class RadioOrderDto extends BaseDto {

	public long id;

	public long user_id;

	public long product_id;

	public int product_type;

	public String product_title;

	public String product_description;

	public int product_price;

	public String product_pictures;

	public String product_express_message;

	public long product_sense_id;

	public long created_at;

	public int order_type;

	public long payment_id;

	public String order_call;

	public RadioOrderExtraDto order_extra;

	public String address_recipient;

	public String address_phone;

	public String address_city;

	public String address_district;

	public String address_province;

	public String address_country;

	public String address_address;

	public String status;
}
