/*
 * String constants for radio broadcasts: action names, plus the extra key under which the
 * my-orders list travels with RADIO_ACTION_MY_ORDERS.
 */
package com.nortarix.android.service.radio;

public class RadioAction {

    public static final String RADIO_ACTION_PLAY = "com.nortarix.android.radio.play";
    public static final String RADIO_ACTION_MY_ORDERS = "com.nortarix.android.radio.my_orders"; // 发送我的订阅
    public static final String KEY_RADIO_MY_ORDERS_LIST = "key_radio_my_orders_list"; // 发送我的订阅

    /**播放界面与播放服务通信**/
    public static final String RADIO_SERVICE_ACTION = "com.nortarix.android.radio.RADIO_SERVICE";

}
