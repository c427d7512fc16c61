/*
 * Event reporting a share outcome as a success flag and a data string.
 */
package com.nortarix.android.service.socket;

public class ShareResultEvent
{
	public enum ShareResultEventType
	{
		SHARE_RESULT,		//分享结果
		SEND_DATA			//上报数据
	};

	public ShareResultEventType mType = ShareResultEventType.SHARE_RESULT;
	public boolean mIsSuccess = false;
	public String mData;

	/**
	 * Leaves mType at its default, SHARE_RESULT; use the three-argument constructor for SEND_DATA.
	 */
	public ShareResultEvent(boolean isSuccess, String data)
	{
		mIsSuccess = isSuccess;
		mData = data;
	}

	public ShareResultEvent(boolean isSuccess, String data, ShareResultEventType type)
	{
		mIsSuccess = isSuccess;
		mData = data;
		mType = type;
	}
}
