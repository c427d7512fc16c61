/*
 * Holds a chat sticker's id, photo and thumb strings, a group number and a bubble size. When no
 * size was stored, the size is derived from the thumb's file name.
 */
package com.nortarix.android.bean;

import android.graphics.Rect;
import android.net.Uri;

import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.StringUtils;

public class ChatMsgSticker extends BaseDto {
	
	private static final long serialVersionUID = -6333782321298855134L;
	private long id;
	private String photo;
	private String thumb;
    private String bubble_size;
    private int group;

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getBubble_size() {
        // Returns the stored size when it is non-empty; otherwise converts the last path segment
        // of thumb to a Rect and formats width_height. For example, left 0, top 0, right 120 and
        // bottom 80 give "120_80". With both strings empty, the stored null or empty value comes
        // back, and a derived size is never saved.
        if(StringUtils.isNotEmpty(bubble_size)){
            return bubble_size;
        }else if(StringUtils.isNotEmpty(thumb)){
            Uri uri = Uri.parse(thumb);
            String lastPathSegment = uri.getLastPathSegment();
            //从缩略图文件名解析bubble尺寸
            Rect rect = ImageUtils.convertSize(lastPathSegment);
            return (rect.right - rect.left)+"_"+ (rect.bottom - rect.top);
        }
        return bubble_size;
    }

    public void setBubble_size(String bubble_size) {
        this.bubble_size = bubble_size;
    }
}
