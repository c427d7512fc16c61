/*
 * Sends an unregistered user to registration and reports whether the caller may go on.
 */
package com.nortarix.android.utils;

import android.app.Activity;

import com.nortarix.android.app.SameApplication;

public class NotLoginUtils {
		
	/**
	 * Returns true for any stored id other than -1 or 0. Unlike isLogin, it does not look at the
	 * token.
	 */
	public static boolean gotoRegister(Activity activity){
		boolean result = false;
		if(LocalUserInfoUtils.getSharedInstance().getUserId() == -1 || LocalUserInfoUtils.getSharedInstance().getUserId() == 0){//未注册
			ServerConfigUtils.gotoRegsiter(activity);
			result = false;
		}else{
			result = true;
		}
		
		return result ;
	}
	
	public static boolean gotoRegister(){
		boolean result = false;
		if(LocalUserInfoUtils.getSharedInstance().getUserId() == -1 || LocalUserInfoUtils.getSharedInstance().getUserId() == 0){//未注册
			// Without a current activity no screen opens, but false is still returned.
			if(SameApplication.getInstance().getCurrentActivity() != null){
				ServerConfigUtils.gotoRegsiter(SameApplication.getInstance().getCurrentActivity());
			}
			result = false;
		}else{
			result = true;
		}
		
		return result ;
	}
}
