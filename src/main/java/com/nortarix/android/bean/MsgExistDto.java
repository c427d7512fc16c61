/*
 * Pairs an int code with a MsgExistDataDto payload held under data.
 */
package com.nortarix.android.bean;

public class MsgExistDto extends BaseDto {
    public int code;
    public MsgExistDataDto data;
}
