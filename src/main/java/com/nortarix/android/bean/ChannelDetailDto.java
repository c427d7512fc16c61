/*
 * Full details of one channel as parsed from JSON: owner, description, event, related channels,
 * privacy and active flags, category, counts, configuration and permissions, mostly behind getters
 * and setters. Static helpers look into a detail's configuration to tell whether a miscinfo tab
 * exists, how many playable tabs it has and where a given tab sits in the list. The custom Gson
 * deserializer parses with a separate Gson and then hands any config to SenseActionInterpreter
 * keyed by the channel id, so deserializing a detail also fills that cache.
 */
package com.nortarix.android.bean;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.beaninterpreter.SenseActionInterpreter;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.utils.GsonHelper;

import java.lang.reflect.Type;
import java.util.List;

public class ChannelDetailDto extends BaseDto {

    private static final long serialVersionUID = 3596855680502442403L;

    private ChannelEventDto event;
    private String description;
    private String author;
    private List<FriendChannelDto> refs;
    private long created_at;

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    private int is_private;
    private int cate;
    private long times;
    private int id;
    private String icon;
    private String name;
    private UserInfo user;
    private ExtInfoDto extinfo;
    private long book_times;
    private int is_active;
    private String link;
    /**
     * Config and permissions are public fields, while the other fields are private and go through
     * accessors; config also has a getter used by the static helpers below.
     */
    public ChannelDetailConfigDto config;
    public ChannelDetailPermissionsDto permissions;

    public ChannelEventDto getEvent() {
        return event;
    }

    public void setEvent(ChannelEventDto event) {
        this.event = event;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getIs_private() {
        return is_private;
    }

    public void setIs_private(int is_private) {
        this.is_private = is_private;
    }

    public int getCate() {
        return cate;
    }

    public void setCate(int cate) {
        this.cate = cate;
    }

    public long getTimes() {
        return times;
    }

    public void setTimes(long times) {
        this.times = times;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getBook_times() {
        return book_times;
    }

    public void setBook_times(long book_times) {
        this.book_times = book_times;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public List<FriendChannelDto> getRefs() {
        return refs;
    }

    public void setRefs(List<FriendChannelDto> refs) {
        this.refs = refs;
    }

    public ExtInfoDto getExtinfo() {
        return extinfo;
    }

    public void setExtinfo(ExtInfoDto extinfo) {
        this.extinfo = extinfo;
    }

    public int getIs_active() {
        return is_active;
    }

    public void setIs_active(int is_active) {
        this.is_active = is_active;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public ChannelDetailConfigDto getConfig() {
        return config;
    }

    /**
     * Null-safe: false for a null detail, a null config, or a config without a miscinfo tab.
     */
    public static boolean hasMiscinfoTab(ChannelDetailDto detailDto) {
        return detailDto != null && detailDto.getConfig() != null
                && detailDto.getConfig().hasMiscinfoTab();
    }

    // Counts tabs of style "senses" or "rank_list" for channel categories 3 and 11
    public static int getNumberOfPlayableTab(ChannelDetailDto detailDto) {
        int numberOfPlayableTabs = 0;
        // Expects a non-null detail. Only categories 3 and 11 count tabs; any other category gives
        // 0. With no config or no tabs, such a channel counts as one playable tab; otherwise each
        // tab styled "senses" or "rank_list" adds one, e.g. tabs senses, miscinfo, rank_list give
        // 2.
        if (detailDto.cate == 3 || detailDto.cate == 11) {
            if (detailDto.getConfig() == null || detailDto.getConfig().getTabs() == null) {
                numberOfPlayableTabs = 1;
            } else {
                for (ChannelDetailTabContentDto tabInfo : detailDto.getConfig().getTabs().getContent()) {
                    if (!"senses".equals(tabInfo.getStyle())
                            && !ChannelDetailTabContentDto.STYLE_RANK_LIST.equals(tabInfo.getStyle())) {
                        continue;
                    }
                    numberOfPlayableTabs++;
                }
            }
        }
        return numberOfPlayableTabs;
    }

    public static int getIndexOfTab(ChannelDetailDto detailDto, ChannelDetailTabContentDto tabDto) {
        // Looks the tab up with List.indexOf, so matching relies on the elements' equals; the
        // result stays -1 when the config, tabs or content list is missing or the tab is not in
        // the list.
        int index = -1;
        if (detailDto.getConfig() != null
                && detailDto.getConfig().getTabs() != null
                && detailDto.getConfig().getTabs().getContent() != null) {
            List<ChannelDetailTabContentDto> tabList = detailDto.getConfig().getTabs().getContent();
            index = tabList.indexOf(tabDto);
        }
        return index;
    }

    public static JsonDeserializer<ChannelDetailDto> getJsonDeserializer() {
        return new JsonDeserializer<ChannelDetailDto>() {
            @Override
            public ChannelDetailDto deserialize(JsonElement json, Type typeOfT,
                    JsonDeserializationContext context) throws JsonParseException {
                // Parsing goes through the Gson from GsonHelper.getCleanGson and
                // NBSGsonInstrumentation.fromJson instead of the passed context, which this method
                // leaves unused.
                Gson gson = GsonHelper.getCleanGson();
                ChannelDetailDto dto = NBSGsonInstrumentation.fromJson(gson, json, typeOfT);
                // A non-null config is cached by SenseActionInterpreter under the int channel id
                // before the detail is returned; a detail without config is returned as parsed.
                if (dto.config != null) {
                    SenseActionInterpreter.cacheConfigDto(dto.config, dto.getId());
                }
                return dto;
            }
        };
    }

}
