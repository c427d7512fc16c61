/*
 * Event describing the current network connection kind (none, Wi-Fi or mobile), together with a
 * sequence string supplied by the sender.
 */
package com.nortarix.android.service.socket;

public class NetworkChangeEvent
{
	
	public enum NetworkChangeEventType
	{
		NET_NONE,		//无网络连接
		NET_WIFI,		//WIFI连接
		NET_MOBILE		//移动网络连接
	};

	public NetworkChangeEventType	mType;
	public String	mSeq = null;

	public NetworkChangeEvent(NetworkChangeEventType type, String nowSeq)
	{
		mSeq = nowSeq;
		mType = type;
	}
}
