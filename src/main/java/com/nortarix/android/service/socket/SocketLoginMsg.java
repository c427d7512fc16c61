/*
 * Builds the login command for the chat socket. toString assembles the JSON text by string
 * concatenation and reads the user id and token from the shared local user info at call time. It
 * also includes a signature from getMsg, the device serial and the machine info.
 */
package com.nortarix.android.service.socket;

import android.os.Build;

import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.MD5Util;

public class SocketLoginMsg extends SocketSendMsgBase {

	private static final String TAG = SocketLoginMsg.class.getSimpleName();
	/**
	 * Separate from the inherited cmd field; the overridden getCmd and setCmd read and write this
	 * one.
	 */
	private String cmd = "login";

	private String sameVersion = null;
	private String androidVersion = null;
	private String brand = null;
	private String displayWidth = null;
	private String displayHeight = null;

	@Override
	public String toString() {
		// rec is written as a bare number while every other value is quoted; dev is always "m".
		return "{" + "\"cmd\":" + "\"" + cmd + "\"" + "," + "\"body\":" + "{" + "\"fuid\":"
				+ "\"" + LocalUserInfoUtils.getSharedInstance().getUserId() + "\"" + "," +
				"\"dev\":" +
				"\"" + "m"
				+ "\"" + "," + "\"rec\":" + getRec() + "," + "\"msg\":" + "\"" + getMsg() + "\""
				+ "," + "\"ssid\":" + "\"" + getSsid() + "\"" + "," + "\"machine\":" + "\""
				+ HttpAPI.getMachineInfo() + "\"" + "," + "\"token\":" + "\""
				+ LocalUserInfoUtils.getSharedInstance().getUserToken() + "\"" + "}" + "}";

	}

	// 登录签名：MD5(盐 + token + uid)
	public static String getMsg() {
		// Static and recomputed on each call: it concatenates a fixed prefix, the token and the
		// decimal user id, then hashes the result with MD5Util.Md5.
		String token = LocalUserInfoUtils.getSharedInstance().getUserToken();
		String who = "" + LocalUserInfoUtils.getSharedInstance().getUserId();
		String msg = "SOCKET_SALT_PLACEHOLDER" + token + who;
		return MD5Util.Md5(msg);
	}

	@Override
	public String getCmd() {
		return cmd;
	}

	@Override
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getAndroidVersion() {
		return androidVersion;
	}

	public void setAndroidVersion(String androidVersion) {
		this.androidVersion = androidVersion;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(String displayWidth) {
		this.displayWidth = displayWidth;
	}

	public String getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(String displayHeight) {
		this.displayHeight = displayHeight;
	}

	private String getSsid() {
		// 获取设备的serialNo
		return Build.SERIAL;
	}

	public String getSameVersion() {
		return sameVersion;
	}

	public void setSameVersion(String sameVersion) {
		this.sameVersion = sameVersion;
	}

	/**
	 * Defaults to 0 and is written unquoted into the login JSON.
	 */
	private int rec;

	public int getRec() {
		return rec;
	}

	public void setRec(int rec) {
		this.rec = rec;
	}
}
