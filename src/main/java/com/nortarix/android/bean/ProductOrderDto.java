/*
 * Order record for a product purchase: product snapshot, timestamps, delivery address, a
 * client-side payment flag and a server status string. isPaid reads only the status text.
 */
package com.nortarix.android.bean;

public class ProductOrderDto extends BaseDto {

    private static final long serialVersionUID = 2383501364758622688L;

    /**
     * Int codes for client_paid; nothing in this class reads them.
     */
    public static final int CLIENT_PAID_NO = 0;
    public static final int CLIENT_PAID_YES_BY_SDK = 1;
    public static final int CLIENT_PAID_YES_BY_USER = 2;

    public long id;

    public long user_id;

    public long product_id;

    public int product_price;

    public String product_title;

    public String product_description;

    public String product_pictures;

    public long created_at;

    public long updated_at;

    public String address_recipient;

    public String address_phone;

    public String address_city;

    public String address_district;

    public String address_province;

    public String address_country;

    public String address_address;

    public int client_paid;

    public long client_paid_at;

    public String status;

    public boolean isPaid() {
        // The lowercased status must contain "paid" as a whole token, bounded by the start, the
        // end or a non-alphanumeric character, so "PAID" and "order paid" match but "unpaid" and
        // "paid2" do not.
        return status != null && status.toLowerCase().matches("(^|.*[^a-z0-9])paid([^a-z0-9].*|$)");
    }
}
