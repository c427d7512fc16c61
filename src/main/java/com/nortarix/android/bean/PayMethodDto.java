/*
 * Nests payment methods two levels deep: channel holds payment, and payment holds a list of method
 * strings, so each level needs a null check before methods is reached.
 */
package com.nortarix.android.bean;

import java.util.List;

public class PayMethodDto extends BaseDto{
	public PayMethodChannelDto channel;

	public static class PayMethodChannelDto  extends BaseDto{
		public PayMethodPaymentDto payment;
	}
	
	public static class PayMethodPaymentDto  extends BaseDto{
		public List<String> methods;
	}
}
