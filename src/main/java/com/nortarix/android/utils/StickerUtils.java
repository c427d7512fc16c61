/*
 * Loads the bundled sticker dictionary, a UTF-8 JSON array of sticker groups kept in a raw
 * resource, and parses it with the app's Gson. It then flattens the groups into a static
 * SparseArray keyed by numeric sticker id for lookups. The map is built by the first getStickerMap
 * or queryLocalSticker call and reused after that.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.R;
import com.nortarix.android.bean.StickerDto;
import com.nortarix.android.bean.StickerGroupDto;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class StickerUtils {

    public static SparseArray<StickerDto> mStickerMap = null;
    
    public static final String DICT_NAME = "sticker_dict";
    
    public static final int RES_STICKER_DICT=R.raw.sticker_dict; 
    
    public static List<StickerGroupDto> getDefaultStickerGroups(Context c){
        InputStream in = null;
        String dictTxt = "";
        try {
            in = c.getResources().openRawResource(RES_STICKER_DICT);
            // Sizes the buffer from available() and fills it with a single read; on any failure
            // the text stays empty and is still passed to the parser.
            int lenght = in.available();
            byte[] buffer = new byte[lenght];
            in.read(buffer);
            dictTxt = EncodingUtils.getString(buffer, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return getStickerGroups(dictTxt);
    }
    
    /**
     * Parses a JSON array of sticker groups.
     */
    public static List<StickerGroupDto> getStickerGroups(String dictTxt){
        Gson gson = GsonHelper.getGson();
        Type listType = new TypeToken<List<StickerGroupDto>>() {}.getType();
        // The TypeToken keeps the generic element type, so Gson builds StickerGroupDto objects
        // rather than maps.
        return (List<StickerGroupDto>) NBSGsonInstrumentation.fromJson(gson, dictTxt, listType);
    }
    
    public static SparseArray<StickerDto> getStickerMap(Context c){
        // Lazy, unsynchronized initialisation: the first caller builds the map and later calls
        // reuse it.
        if(mStickerMap == null){
            mStickerMap = createStickerMap(c);
        }
        return mStickerMap;
    }
    
    public static StickerDto queryLocalSticker(Context c, int stickerId){
        SparseArray<StickerDto> map = getStickerMap(c);
        // Returns null for an id that is not in the dictionary.
        return map.get(stickerId);
    }
    
    private static SparseArray<StickerDto> createStickerMap(Context c){
        SparseArray<StickerDto> map = new SparseArray<StickerDto>();
        List<StickerGroupDto> groups = getDefaultStickerGroups(c);
        for(StickerGroupDto group : groups){
            for(StickerDto dto : group.getResults()){
                // Ids are stored as strings and parsed here, so a non-numeric id throws
                // NumberFormatException, and a repeated id keeps the sticker put last.
                map.put(Integer.parseInt(dto.getId()), dto);
            }
        }
        return map;
    }
    
}
