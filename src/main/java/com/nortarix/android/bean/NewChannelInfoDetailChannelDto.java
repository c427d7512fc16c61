/*
 * Holds a channel's id, name, icon, cate and is_private, together with its config. A Gson that has
 * the getJsonDeserializer adapter registered parses each element with a second Gson from
 * GsonHelper. Whenever the result has a config, the adapter passes it to SenseActionInterpreter
 * keyed by the channel id. Every channel parsed this way therefore refreshes that cache as a side
 * effect of deserialization.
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

/**
 * 帖子所在的频道。经 getJsonDeserializer 解析时顺带按频道 id 缓存 config
 */
public class NewChannelInfoDetailChannelDto extends BaseDto {

    private static final long serialVersionUID = -2718055318706623291L;

    private int id;
    private String name;
    private String icon;
    private int cate;
    /**
     * Public so the deserializer and other code can read it directly, since it has no getter.
     */
    public ChannelDetailConfigDto config;
    public int is_private;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getCate() {
        return cate;
    }

    public static JsonDeserializer<NewChannelInfoDetailChannelDto> getJsonDeserializer() {
        return new JsonDeserializer<NewChannelInfoDetailChannelDto>() {
            @Override
            public NewChannelInfoDetailChannelDto deserialize(JsonElement json, Type typeOfT,
                    JsonDeserializationContext context) throws JsonParseException {
                // 用另一个 Gson 解析，避免再次进入本解析器
                Gson gson = GsonHelper.getCleanGson();
                NewChannelInfoDetailChannelDto dto = NBSGsonInstrumentation.fromJson(gson, json, typeOfT);
                // A null result or a missing config skips the cache step, and the parsed dto is
                // returned either way.
                if (dto != null && dto.config != null) {
                    SenseActionInterpreter.cacheConfigDto(dto.config, dto.getId());
                }
                return dto;
            }
        };
    }
}
