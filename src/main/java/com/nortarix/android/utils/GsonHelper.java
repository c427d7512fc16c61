/*
 * Lazily builds and caches two shared Gson instances. getGson registers custom deserializers for
 * three channel DTO types, while getCleanGson uses default mapping. Both skip fields declared in
 * ActiveAndroid's Model class. parseJsonChildKey reads one nested object with getGson.
 */
package com.nortarix.android.utils;

import com.activeandroid.Model;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelItemDto;
import com.nortarix.android.bean.NewChannelInfoDetailChannelDto;

public class GsonHelper {

    static Gson gson;
    static Gson cleanGson;

    public static Gson getGson() {
        if (gson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setExclusionStrategies(new SpecificClassExclusionStrategy());
            gsonBuilder.registerTypeAdapter(ChannelDetailDto.class, ChannelDetailDto.getJsonDeserializer());
            gsonBuilder.registerTypeAdapter(ChannelItemDto.class, ChannelItemDto.getJsonDeserializer());
            gsonBuilder.registerTypeAdapter(NewChannelInfoDetailChannelDto.class, NewChannelInfoDetailChannelDto.getJsonDeserializer());
            gson = gsonBuilder.create();
        }
        return gson;
    }

    public static Gson getCleanGson() {
        if (cleanGson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setExclusionStrategies(new SpecificClassExclusionStrategy());
            cleanGson = gsonBuilder.create();
        }
        return cleanGson;
    }

    public static class SpecificClassExclusionStrategy implements ExclusionStrategy {
        public boolean shouldSkipClass(Class<?> cls) {
            // The recursion climbs the superclass chain and returns false once it reaches null, so
            // no class is ever skipped.
            return cls == null ? false : shouldSkipClass(cls.getSuperclass());
        }

        public boolean shouldSkipField(FieldAttributes f) {
            // Only fields declared on Model itself are dropped; fields declared on its subclasses
            // are kept.
            return f.getDeclaringClass() == Model.class;
        }
    }

    public static <T> T parseJsonChildKey(JsonObject jo, String childKey, Class<T> clz){
        // Stays null when jo is null, the key is absent, or the child is not a JSON object (an
        // array, a primitive or JSON null).
        T retDto = null;
        if (jo != null && jo.has(childKey)){
            JsonElement jeChild = jo.get(childKey);
            if(jeChild.isJsonObject()){
                retDto = NBSGsonInstrumentation.fromJson(GsonHelper.getGson(), jeChild, clz);
            }
        }
        return retDto;
    }

}
