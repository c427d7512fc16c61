/*
 * Page of check-in history for a channel: the list of history items plus the channel's
 * configuration.
 */
package com.nortarix.android.bean;

import java.util.List;

/**
 * 获取打卡频道的成功之日记录
 * 
 * 
 */
public class CardHistoryNormalDto extends BaseDto {

    private static final long serialVersionUID = 8726485482676184171L;

    /** 时刻列表 */
    public List<CardHistoryItemDto> results;
    /** 频道配置 */
    public ChannelDetailConfigDto channel_config;

}
