package com.nortarix.android.widget.channel;

/**
 * this is class will render title bar action bar
 */
public class ChannelInfoMusicActionBarRenderer extends ChannelInfoAbstractActionBarRenderer {
}
