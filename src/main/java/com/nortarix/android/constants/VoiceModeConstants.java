/*
 * Two microphone mode codes: 0 for call mode, 1 for every other mode.
 */
package com.nortarix.android.constants;

//关于麦克风的管理
public interface VoiceModeConstants {
	public static final int CALL_MODE = 0;//对讲模式
	public static final int NORMAL_MODE = 1;//除了对讲模式都是正常模式

}
