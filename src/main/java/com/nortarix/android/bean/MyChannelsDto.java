/*
 * Holds the subscribed channels; check passes when subscribe_channels is not null, even if the
 * list is empty.
 */
package com.nortarix.android.bean;

import java.util.List;

public class MyChannelsDto extends BaseDto {

	private static final long serialVersionUID = 8318900223548470955L;

	public List<ChannelItemDto> subscribe_channels;

	@Override
	public boolean check() {
		return subscribe_channels != null;
	}

}
