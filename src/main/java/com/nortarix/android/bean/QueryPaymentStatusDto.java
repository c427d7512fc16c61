/*
 * Payment status query result: integer status, description text and credited amount.
 */
package com.nortarix.android.bean;

public class QueryPaymentStatusDto extends BaseDto {

	public int status;

	public String description;

	// 实际到账金额，单位分
	public long price;
}
