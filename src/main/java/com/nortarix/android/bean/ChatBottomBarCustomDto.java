/*
 * Describes custom chat buttons as options, each with a title, icon and action, and converts an
 * action into a RemoteActionDto. toRemoteActionDto compares the type in lower case. "show-action"
 * returns the nested action, "link" builds an immediate action with one option holding the url,
 * and "menu" builds a menu from those options whose own actions are links.
 */
package com.nortarix.android.bean;

import android.net.Uri;

import com.nortarix.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天自定义button
 */
public class ChatBottomBarCustomDto extends BaseDto {

    private static final long serialVersionUID = -7291343542570911905L;

    public List<ChatOptionDto> options;

    public static final String ACTION_TYPE_SHOW_ACTION = "show-action";

    public static final String ACTION_TYPE_LINK = "link";

    public static final String ACTION_TYPE_MENU = "menu";

    public static class ChatOptionDto {
        public String title;

        public String icon;

        public ChatActionDto action;

        private RemoteActionDto.ActionOptionDto toActionOptionDto() {
            RemoteActionDto.ActionOptionDto actionOptionDto = null;
            // Only options whose action type is link, in any case, convert; the others give null
            // and the menu loop drops them. action.type must be non-null here.
            if (action != null && action.type.toLowerCase().equals(ACTION_TYPE_LINK)) {
                actionOptionDto = new RemoteActionDto.ActionOptionDto();
                actionOptionDto.title = title;
                actionOptionDto.url = action.url;
                actionOptionDto.icon = icon;
            }
            return actionOptionDto;
        }
    }

    public static class ChatActionDto {
        public String type;

        public String url;

        public List<ChatOptionDto> options;

        public RemoteActionDto action;

        public RemoteActionDto toRemoteActionDto() {
            RemoteActionDto remoteActionDto = null;
            if (StringUtils.isEmpty(type)) {
                return null;
            }
            remoteActionDto = new RemoteActionDto();
            remoteActionDto.options = new ArrayList<>();
            if (type.toLowerCase().equals(ACTION_TYPE_SHOW_ACTION)) {
                // Discards the fresh object, so the result is whatever action holds, possibly
                // null.
                remoteActionDto = action;
            } else if (type.toLowerCase().equals(ACTION_TYPE_LINK) && StringUtils.isNotEmpty(url)) {
                Uri uri = Uri.parse(url);
                // The id is only the url's path, so a url with path /x/y gives "/x/y".
                remoteActionDto.id = uri.getPath();
                remoteActionDto.type = "immediate";
                RemoteActionDto.ActionOptionDto actionOptionDto = new RemoteActionDto.ActionOptionDto();
                actionOptionDto.url = url;
                actionOptionDto.title = "";
                remoteActionDto.options.add(actionOptionDto);
            } else if (type.toLowerCase().equals(ACTION_TYPE_MENU) && options != null && options.size() > 0) {
                remoteActionDto.id = ACTION_TYPE_MENU;
                remoteActionDto.type = ACTION_TYPE_MENU;
                for (ChatOptionDto chatOptionDto : options) {
                    RemoteActionDto.ActionOptionDto actionOptionDto = chatOptionDto.toActionOptionDto();
                    if (actionOptionDto != null) {
                        remoteActionDto.options.add(actionOptionDto);
                    }
                }
            }
            // An unmatched type, a link with an empty url, or a menu with no options returns an
            // object whose options list is empty and whose id and type are never set.
            return remoteActionDto;
        }
    }
}
