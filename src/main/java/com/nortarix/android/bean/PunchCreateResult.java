/*
 * Response wrapper holding a single SenseCommonDto for a created punch.
 */
package com.nortarix.android.bean;

public class PunchCreateResult extends BaseDto {

    private static final long serialVersionUID = -623532189609009918L;

    public SenseCommonDto sense;
}
