/*
 * One tab on a channel's detail page, with a URL template, title, style and descriptions exposed
 * read-only; the style constants mark miscinfo and rank list tabs.
 */
package com.nortarix.android.bean;

import com.nortarix.android.utils.LocalUserInfoUtils;

public class ChannelDetailTabContentDto extends BaseDto {

    public static final String STYLE_MISCINFO = "miscinfo";
    public static final String STYLE_RANK_LIST = "rank_list";

    /**
     * Placeholders that may appear in a tab URL; getParsedUrl fills the channel id and current
     * user id tags but leaves the default URL tag as it is.
     */
    public static final String TAG_CHANNEL_ID = "{channel_id}";
    public static final String TAG_DEFAULT_URL = "{default_url}";
    public static final String TAG_CURRENT_USER_ID = "{current_uid}";

    private static final long serialVersionUID = 3664722975737334872L;

    private String url;
    private String title;
    private String style;
    private String description;
    private String empty_description;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getStyle() {
        return style;
    }

    public String getDescription() {
        return description;
    }

    public String getEmpty_description() {
        return empty_description;
    }

    public String getParsedUrl(long channelId) {
        // Replaces every occurrence of both tags; e.g. "/c/{channel_id}/u/{current_uid}" with
        // channel 42 and user 7 gives "/c/42/u/7". A null url makes this throw.
        return getUrl().replace(ChannelDetailTabContentDto.TAG_CHANNEL_ID, String.valueOf(channelId))
                .replace(ChannelDetailTabContentDto.TAG_CURRENT_USER_ID, "" + LocalUserInfoUtils.getSharedInstance().getUserId());
    }
}
