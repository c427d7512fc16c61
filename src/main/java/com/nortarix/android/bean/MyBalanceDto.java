/*
 * Holds an int balance and an int code for a numeric user_id.
 */
package com.nortarix.android.bean;

public class MyBalanceDto  extends BaseDto{
	public int balance;
	public long user_id;
	public int code;
}
