/*
 * Holds the written channels; check passes when writed_channels is not null, even if the list is
 * empty.
 */
package com.nortarix.android.bean;

import java.util.List;

public class MyWriteChannelsDto extends BaseDto {

    private static final long serialVersionUID = -3515866247313129791L;

    public List<ChannelItemDto> writed_channels;

    @Override
    public boolean check() {
        return writed_channels != null;
    }

}
