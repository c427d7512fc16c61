/*
 * Lists, per chat room, a message id with its catalog id and its activity and notice flags.
 * isUseless decides whether the room can be left off the chat list.
 */
package com.nortarix.android.bean;

import com.nortarix.android.utils.StringUtils;

import java.util.List;

public class ChatMsgIdsDto extends BaseDto {
    private static final long serialVersionUID = 4014793907556780753L;
    public List<ChatMsgSimpleDto> catalogs_to_mids;
    public static class ChatMsgSimpleDto extends BaseDto {
        private static final long serialVersionUID = -8066223689635233084L;
        public long mid;
        public String catalogId;
        public int is_active;
        public boolean is_notice;

        /**
         * @return 该房间是否无所谓在聊天列表上显示
         */
        public boolean isUseless() {
            // mid of 0 or less gives true. A non-notice room counts only when is_active is 1. A
            // notice room is useless only when it is active with an empty catalogId, so inactive
            // notice rooms are kept.
            boolean result = true;
            if (mid > 0) {
                if (!is_notice) {
                    if (is_active == 1) {
                        result = false;
                    } else {
                        result = true;
                    }
                } else {
                    if (is_active == 1) {
                        result = StringUtils.isEmpty(catalogId);
                    } else {
                        result = false;
                    }
                }
            }
            return result;
        }
    }
}
