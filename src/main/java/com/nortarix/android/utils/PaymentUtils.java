/*
 * Caches the account balance in shared preferences as an integer in hundredths and formats it for
 * display. fetchMyBalance loads it from the server, stores it through setMyBalance, then tells an
 * optional listener.
 */
package com.nortarix.android.utils;

import android.content.Context;

import com.nortarix.android.bean.MyBalanceDto;
import com.nortarix.android.http.HttpAPI;

public class PaymentUtils {
	
	public static interface OnMyBalanceListener{
		public void onGetSuccessed(MyBalanceDto result);
		public void onGetFailed(String msg);
	}

	/**用于设置/读取本地存储中的余额*/
	private static final String SP_KEY_MY_BALANCE = "key_payment_my_balance";
	
	public static String formatMyBalance(int myBalance){
		// Divides by 100 and keeps two decimals: 1234 gives "12.34" and 5 gives "0.05". Zero is
		// special-cased to "0" instead of "0.00".
		String formatBalance = myBalance == 0?"0":String.format("%.2f", myBalance / 100.0f);
		return formatBalance;
	}
	
	public static int getMyBalance(Context context){
		int result = PreferencesUtils.getPrefs(context).getInt(SP_KEY_MY_BALANCE, 0);
		return result;
	}
	
	public static boolean setMyBalance(Context context, int myBalance){
		return PreferencesUtils.getPrefs(context).edit().putInt(SP_KEY_MY_BALANCE, myBalance).commit();
	}
	
	public static void fetchMyBalance(final Context context,final OnMyBalanceListener listener){
		new HttpAPI.HttpAPIShortcuts(context).getDTO(
				":payment:/app/account.php?action=getBalance", 
				MyBalanceDto.class,
				new HttpAPI.Listener<MyBalanceDto>() {
			@Override
			public void onSuccess(MyBalanceDto result, String message) {
				super.onSuccess(result, message);
				// The cache is updated before the listener runs, so getMyBalance inside the
				// callback already returns the new value.
				setMyBalance(context, result.balance);
				
				if(listener != null){
					listener.onGetSuccessed(result);
				}
			}
			
			@Override
			public void onFail(int status, String message) {
				super.onFail(status, message);
				if(listener != null){
					listener.onGetFailed(message);
				}
			}
		});
	}
	
}
