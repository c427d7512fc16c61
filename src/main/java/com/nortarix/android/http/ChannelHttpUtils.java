/*
 * Books a channel over HTTP, but only when NotLoginUtils.gotoRegister returns true. On success,
 * the reply's booked_channel is stored in ChannelDataCache and posted as a ChannelBookEvent on the
 * default EventBus, and then the wrapped listener's success path runs. isBlock chooses between the
 * blocking and the transparent POST to the same path.
 */
package com.nortarix.android.http;

import com.nortarix.android.bean.BookChannelResultDto;
import com.nortarix.android.bean.ChannelItemDto;
import com.nortarix.android.cache.ChannelDataCache;
import com.nortarix.android.utils.NotLoginUtils;

import de.greenrobot.event.EventBus;

public class ChannelHttpUtils {

    public static void requestBookChannel(HttpAPI.HttpAPIShortcuts http, int channelId, boolean isBlock, HttpAPI.Listener<BookChannelResultDto> listener) {
        // When this returns false, the method returns without sending anything and the listener is
        // never called.
        boolean isLogin = NotLoginUtils.gotoRegister();

        if (isLogin) {
            HttpAPI.WrapperListener<BookChannelResultDto> wrapperListener = new HttpAPI.WrapperListener<BookChannelResultDto>(listener) {
                @Override
                public void onSuccess(BookChannelResultDto result, String responseStr) {
                    // Global broadcast
                    ChannelDataCache.bookChannel(result.booked_channel);
                    // The cache update and the event post both come before super.onSuccess, so the
                    // cache already holds the channel when that call runs.
                    EventBus.getDefault().post(new ChannelBookEvent(result.booked_channel));

                    super.onSuccess(result, responseStr);
                }
            };

            if (isBlock) {
                // channelId is formatted with %s, so 42 gives the path /channel/42/book; no body
                // is sent.
                http.postDTOBlocking(String.format("/channel/%s/book", channelId), null, BookChannelResultDto.class, wrapperListener);
            } else {
                http.postDTOTransparent(String.format("/channel/%s/book", channelId), null, BookChannelResultDto.class, wrapperListener);
            }
        }

    }

    public static class ChannelBookEvent {

        ChannelItemDto channel;

        public ChannelBookEvent(ChannelItemDto channel) {
            this.channel = channel;
        }
    }
}
