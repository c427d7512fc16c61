/*
 * Holds my_income as a String, so any arithmetic on it needs parsing first.
 */
package com.nortarix.android.bean;

public class IncomeDto extends BaseDto {

	private static final long serialVersionUID = 7068393928715371063L;
	public String my_income;
}
