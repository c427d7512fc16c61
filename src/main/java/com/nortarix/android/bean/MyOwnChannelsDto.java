/*
 * Holds the channels the user owns; check passes when own_channels is not null, even if the list
 * is empty.
 */
package com.nortarix.android.bean;

import java.util.List;

public class MyOwnChannelsDto extends BaseDto {

    private static final long serialVersionUID = 731890223548470955L;

    public List<MyCreateChannelItemDto> own_channels;

    @Override
    public boolean check() {
        return own_channels != null;
    }

}
