/*
 * Tip status for the user: whether tips were received.
 */
package com.nortarix.android.bean;

public class SenseTipStatusDto extends BaseDto {

    public SenseTipUserDto user;

    public static class SenseTipUserDto extends BaseDto {
        public boolean received_tips;
    }

}
