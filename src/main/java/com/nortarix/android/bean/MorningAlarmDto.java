/*
 * Describes one morning alarm entry: a date, a created_at time, text, a photo, and a nested static
 * song record holding sid, title, author, src, cover and id.
 */
package com.nortarix.android.bean;

public class MorningAlarmDto extends BaseDto {

    public static class MorningAlarmSongDto extends BaseDto {
        public long sid;
        public String title;
        public String author;
        public String src;
        public String cover;
        public long id;
    }

    public long id;
    public String date;
    public long created_at;
    public MorningAlarmSongDto song;
    public String txt;
    public String photo;
}
