/*
 * Data holder for the address tied to a booking: recipient, phone, country, province, city,
 * district and a country-formatted address string, keyed by its own id and the owning user id.
 */
package com.nortarix.android.bean;

/**
 * 预约对应的地址
 * 
 * 
 */
public class AddressDto extends BaseDto {

    private static final long serialVersionUID = 4203023162685777105L;

    public long id;
    /** 国家 */
    public String country;
    /** 根据国家格式化后的地址字串换行符以'\n'表示，没有国家自动忽略 */
    public String address;
    /** 省份 */
    public String province;
    /** 城市 */
    public String city;
    /** 区县 */
    public String district;
    /** 电话 */
    public String phone;
    /** 收件人姓名 */
    public String recipient;
    /** 用户ID */
    public long user_id;
}
