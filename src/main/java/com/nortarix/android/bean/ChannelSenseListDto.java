/*
 * Wraps a public list of ChannelSenseDto under the field name senses.
 */
package com.nortarix.android.bean;

import java.util.List;

public class ChannelSenseListDto {
	public List<ChannelSenseDto> senses;
}
