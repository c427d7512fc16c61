/*
 * Small stateless helpers: they build a String map or URL query from alternating key/value
 * arguments, URL-encode in UTF-8, close a Closeable while ignoring failures, walk a Gson tree by a
 * dotted path, and center-crop a bitmap to a target size.
 */
package com.nortarix.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.google.gson.JsonElement;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 零散的小工具
 */
public class Util {

    /**
     * 交替传入的键和值组成 Map，例如 map("a", "1", "b", "2")；落单的最后一个键被忽略
     */
    public static Map<String, String> map(String... keyValues) {
        Map<String, String> m = new HashMap<String, String>();
        // The test i + 1 < length stops before a lone key: with five arguments the loop runs for i
        // = 0 and 2, then 5 < 5 fails. A repeated key keeps its last value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    public static String urlEncode(String s) {
        try {
            // URLEncoder form-encodes, so a space becomes "+"; if the charset lookup failed, the
            // input would come back unencoded.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable t) {
            // 关闭失败不影响调用方
        }
    }

    /**
     * 在链接后面追加查询参数（键值交替），原有参数保留
     */
    public static String attachUrlQuery(String url, String... keyValues) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            // Keys and values are encoded by the builder, and a key already in the URL gets a
            // second entry rather than being replaced.
            builder.appendQueryParameter(keyValues[i], keyValues[i + 1]);
        }
        return builder.build().toString();
    }

    /**
     * 按用点分隔的路径取 JSON 里的值，数字段表示数组下标，例如 "data.items.0.id"；取不到时为 null
     */
    public static JsonElement travelJSON(JsonElement json, String path) {
        JsonElement cur = json;
        // The dot is escaped because split takes a regex. For "data.items.0.id" the walk goes
        // object member, object member, array index 0, then object member; a missing member sets
        // cur to null and the next step returns null.
        for (String name : path.split("\\.")) {
            if (cur == null || cur.isJsonNull()) {
                return null;
            }
            if (cur.isJsonObject()) {
                cur = cur.getAsJsonObject().get(name);
            } else if (cur.isJsonArray() && StringUtils.isNumeric(name)) {
                int index = Integer.parseInt(name);
                cur = index < cur.getAsJsonArray().size() ? cur.getAsJsonArray().get(index) : null;
            } else {
                return null;
            }
        }
        return cur;
    }

    /**
     * 把 source 等比缩放到刚好盖住 targetWidth x targetHeight，再从中间裁出这个大小。
     * scaleUp 为 false 时小图不放大，结果可能比目标小。scaler 用来做缩放，会被改写。结果总是新的可画位图。
     */
    public static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight, boolean scaleUp) {
        // The larger ratio is taken so both sides cover the target: a 400x200 source for 100x100
        // has ratios 0.25 and 0.5, so scale is 0.5 and the scaled image is 200x100.
        float scale = Math.max((float) targetWidth / source.getWidth(), (float) targetHeight / source.getHeight());
        if (!scaleUp && scale > 1f) {
            scale = 1f;
        }
        // Continuing the example, w = min(100, 200) = 100 and h = 100. A 50x50 source with scaleUp
        // false keeps scale 1, so the result is 50x50.
        int w = Math.min(targetWidth, Math.round(source.getWidth() * scale));
        int h = Math.min(targetHeight, Math.round(source.getHeight() * scale));
        // Bitmap.createBitmap rejects a zero width or height, so each side is kept at least 1.
        Bitmap result = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        scaler.setScale(scale, scale);
        // The offset centers the scaled image in the result: (100 - 200) / 2 = -50 shifts it left,
        // cutting 50 pixels from each side.
        scaler.postTranslate((w - source.getWidth() * scale) / 2f, (h - source.getHeight() * scale) / 2f);
        new Canvas(result).drawBitmap(source, scaler, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
