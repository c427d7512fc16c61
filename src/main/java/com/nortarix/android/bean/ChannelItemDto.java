/*
 * One channel entry in a list, with its id, touch and update times, badge count, channel section,
 * times text and optional config. equals treats two entries with the same non-zero channel id as
 * equal, and falls back to comparing their own ids. A custom Gson deserializer parses the entry
 * with a separate Gson and caches any config through SenseActionInterpreter under the numeric id.
 */
package com.nortarix.android.bean;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.beaninterpreter.SenseActionInterpreter;
import com.nortarix.android.utils.GsonHelper;

import java.lang.reflect.Type;

public class ChannelItemDto extends BaseDto {

    private static final long serialVersionUID = 6480727072304367776L;

    private String touch_time;
    private String updated_at;
    private int badge;
    private String id;
    private ChannelSectionDto channel;
    private String times;
    /**
     * Set on partial refreshes to the latest update time of a channel that has data.
     */
    public long last_modified_at;// 局部更新时，为有值频道的最近一次更新时间

    public ChannelDetailConfigDto config;

    public String getTouch_time() {
        return touch_time;
    }

    public void setTouch_time(String touch_time) {
        this.touch_time = touch_time;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getBadgeStr() {
        String result = "";
        // Badge text: empty for 0, "N" above 999, otherwise the number itself; e.g. 1000 gives "N"
        // and 12 gives "12", and a negative count is shown as its number.
        if (badge == 0) {
            result = "";
        } else if (badge > 999) {
            result = "N";
        } else {
            result = "" + badge;
        }
        return result;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ChannelSectionDto getChannel() {
        return channel;
    }

    public void setChannel(ChannelSectionDto channel) {
        this.channel = channel;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    /**
     * Hashes by id when it is non-null, then by channel id when it is non-zero, and otherwise
     * falls back to super.hashCode().
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        if (id != null) {
            result = id.hashCode();
        } else if (channel != null && channel.getId() != 0) {
            result = Long.valueOf(channel.getId()).hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object x) {
        // Stays false and is returned only when the argument is not a ChannelItemDto.
        boolean result = false;
        if (null == x) {
            return false;
        }
        if (this == x) {
            return true;
        }
        if (x instanceof ChannelItemDto) {
            // Two entries match when both have a channel with a non-zero id and those ids are
            // equal, compared as decimal strings.
            if (this.channel != null && this.channel.getId() != 0 
                    && ((ChannelItemDto) x).getChannel() != null && ((ChannelItemDto) x).getChannel().getId() != 0
                    && ("" + this.channel.getId()).equals("" + ((ChannelItemDto) x).getChannel().getId())) {
                return true;
            } else if (this.id != null && ("" + this.id).equals("" + ((ChannelItemDto) x).id)){
                return true;
            } else {
                return false;
            }
        }
        return result;
    }

    public static JsonDeserializer<ChannelItemDto> getJsonDeserializer() {
        return new JsonDeserializer<ChannelItemDto>() {
            @Override
            public ChannelItemDto deserialize(JsonElement json, Type typeOfT,
                    JsonDeserializationContext context) throws JsonParseException {
                Gson gson = GsonHelper.getCleanGson();
                ChannelItemDto dto = NBSGsonInstrumentation.fromJson(gson, json, typeOfT);
                // Caching needs the id as an int, so a null or non-numeric id such as "abc" skips
                // caching; the NumberFormatException is printed and the parsed entry is still
                // returned.
                try {
                    if (dto.config != null) {
                        SenseActionInterpreter.cacheConfigDto(dto.config, Integer.parseInt(dto.id));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                return dto;
            }
        };
    }

}
