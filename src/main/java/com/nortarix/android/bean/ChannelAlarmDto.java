/*
 * Plain holder for one alarm row: channel id and name, an on/off flag and a time of day, stored as
 * strings or boxed Longs and exposed through getters and setters. Unlike the response beans it
 * does not extend BaseDto and is not Serializable.
 */
package com.nortarix.android.bean;

/**
 * channel_alarm 表的一行
 */
public class ChannelAlarmDto {

    /**
     * Boxed Long, so it can hold null, unlike a primitive.
     */
    private Long id;
    private Long channelId;
    private String channelName;
    // "1" 开，"0" 关
    private String alarmEnable;
    // HH:mm:ss
    private String alarmTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getAlarmEnable() {
        return alarmEnable;
    }

    public void setAlarmEnable(String alarmEnable) {
        this.alarmEnable = alarmEnable;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }
}
