/*
 * Carries the created channel's id as a string rather than a number.
 */
package com.nortarix.android.bean;

public class CreateNewChannelResultDto extends BaseDto {

    private static final long serialVersionUID = 130674546162070198L;

    private String channel_id;

    public String getChannel_id() {
        return channel_id;
    }
}
