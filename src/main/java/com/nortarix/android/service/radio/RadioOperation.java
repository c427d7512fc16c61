/*
 * A key name and integer codes for radio service operations. Plain commands use 1000 to 1004 (init
 * through like), and requests for sessions, refresh, play state, quit, volume and my-orders use
 * 1011 to 1016.
 */
package com.nortarix.android.service.radio;

public class RadioOperation {
  public static final String RADIO_OPERATION = "radio_op";

  public static final int RADIO_OPERATION_INIT = 1000;
  public static final int RADIO_OPERATION_PLAY = 1001;
  public static final int RADIO_OPERATION_PAUSE = 1002;
  public static final int RADIO_OPERATION_STOP = 1003;

  public static final int RADIO_OPERATION_LIKE_SESSION = 1004;

  /**
   * Request codes start at 1011, so the two groups stay apart by range and no code is shared.
   */
  public static final int RADIO_OPERATION_REQUEST_SESSIONS = 1011;
  public static final int RADIO_OPERATION_REQUEST_REFRESH_SESSION = 1012;
  public static final int RADIO_OPERATION_REQUEST_IS_PLAYING = 1013;
  public static final int RADIO_OPERATION_REQUEST_QUIT = 1014;
  public static final int RADIO_OPERATION_REQUEST_VOLUME_LOW = 1015;
  public static final int RADIO_OPERATION_REQUEST_MY_ORDERS = 1016; // 获取我的订阅列表

}
