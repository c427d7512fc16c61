/*
 * Recharge balance record: ids, type, title, picture, serial number, amount, expiry and creation
 * times, linked order ids, and from/to user ids. Unlike most classes here, it does not extend
 * BaseDto.
 */
package com.nortarix.android.bean;

public class RechargeBalanceDto {
	
	/** 记录唯一ID */
	public long id;
	
	/** 用户编号 */
	public long user_id;
	
	/** 类型 */
	public String type;
	
	/** 类型编号 */
	public long type_id;
	
	/** 渠道 */
	public String description;
	
	public String title;
	
	public String picture;
	
	/** 唯一流水号 */
	public String order_call;
	
	/** 充值电卷兑换比例 */
	public int amount;
	
	/** 令牌失效时间 */
	public long expire_at;
	
	/** 记录创建时间 */
	public long created_at;
	
	/** 商城订单ID */
	public long order_mall_id;
	
	/** 账户资金分配附加信息 */
	public String order_extra;
	
	/** 订单编号 */
	public long order_id;
	
	public long pay_from_user_id;
	
	public long pay_to_user_id;
	
	
}
