/*
 * Converts several server and local DTO shapes (morning card history items, channel senses, radio
 * sessions, local songs and favorite songs) into one serializable playback item. Each static
 * factory builds a new bean and copies only the fields its source carries, leaving the rest at 0
 * or null. Numeric ids that arrive as strings are parsed only when non-empty. Identity between
 * items is decided by `equals` and `isSameSense`, which both treat a zero id as absent.
 */
package com.nortarix.android.bean;

import android.text.TextUtils;

import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.utils.StringUtils;

import java.io.Serializable;

public class PlayItemBean implements Serializable{
    private static final long serialVersionUID = -7883257276552492027L;
    public long id;
    /**
     * Zero means the item carries no recorded sound; `equals` skips the sound check unless this
     * value is positive.
     */
    public long soundId = 0;
    public String title;
    public String artist_name;
    public long channelId;
    public String album_name;
    public String album_art_url;
    public String refrence_url;
    public String source_url;
    public String sessionId;
    public long senseId;
    /**
     * Copied from the radio session's end timestamp; no other factory sets it.
     */
    public long shouldStopTime;
    /**
     * Milliseconds; every factory that sets it multiplies a duration in seconds by 1000.
     */
    public long durationMsec;
    public String local_path;
    public boolean hasMarkListened;
    
    
    public static final int WIDTH_BIG = 240;
    public static final int WIDHT_THUMB = 55;
    
    
    
    /**
     * String ids are parsed only when non-empty, so a missing id or sense id stays 0; a
     * non-numeric value makes `Long.valueOf` throw `NumberFormatException`.
     */
    public static PlayItemBean playItemFromMorningCardHistoryItem(MorningCardHistoryItemDto item,long channelId){
    	PlayItemBean pidb=new PlayItemBean();
    	if(!StringUtils.isEmpty(item.getId())){
    		pidb.id=Long.valueOf(item.getId());
    	}
    	pidb.album_art_url=item.getCover();
    	if(!StringUtils.isEmpty(item.getSense_id())){
    		pidb.senseId=Long.valueOf(item.getSense_id());
    	}
    	pidb.channelId=channelId;
    	pidb.title=item.getTitle();
    	pidb.artist_name=item.getAuthor();
    	pidb.album_name=item.getAlbum_name();
    	pidb.album_art_url=item.getCover();
    	
    	pidb.source_url=item.getSrc();
    	// The reference URL ends in the channel id, so channel 12 yields a URL ending in "/12".
    	pidb.refrence_url="same2.0://card-song-list/"+channelId;
    	return pidb;
    }
    
    /**
     * Builds the item through the single-argument overload, then replaces the reference URL that
     * overload derived from the sense id.
     */
    public static PlayItemBean playItemWithSenseItem(ChannelSenseDto senseItem,String refrencePath){
    	PlayItemBean pidb=playItemWithSenseItem(senseItem);
        pidb.refrence_url = refrencePath;
        return pidb;
    }

    /**
     * Music fields are filled first and sound fields second, so when a sense has both, the sound
     * values win for source URL, cover, artist and title.
     */
    public static PlayItemBean playItemWithSenseItem(ChannelSenseDto senseItem){
        PlayItemBean pidb=new PlayItemBean();
        if(!StringUtils.isEmpty(senseItem.id)){
        	pidb.senseId=Long.valueOf(senseItem.id);
            pidb.refrence_url= SameUrlHandler.getSameSenseUriString(pidb.senseId);
        }
        if(senseItem.channel!=null){
            pidb.channelId=senseItem.channel.getId();
        }
        
        if(senseItem.media!=null&&senseItem.media.getMusic() != null&&!StringUtils.isEmpty(senseItem.media.getMusic().getId())){
        	pidb.id=Long.valueOf(senseItem.media.getMusic().getId());
        	pidb.source_url = senseItem.media.getMusic().getSrc();
        	pidb.album_name=senseItem.media.getMusic().getAlbum_name();
            pidb.artist_name=senseItem.media.getMusic().getAuthor();
            pidb.album_art_url=senseItem.media.getMusic().getCover();
            pidb.title=senseItem.media.getMusic().getTitle();
        }
        
        // For recorded sounds, the cover and artist come from the posting user and the album name
        // from the channel, not from the media itself.
        if(senseItem.media!=null&&senseItem.media.sound!=null){
        	pidb.soundId = senseItem.media.sound.id;
            pidb.source_url= senseItem.media.sound.src;
            pidb.album_art_url = senseItem.user.getAvatar();
            pidb.artist_name = senseItem.user.getUsername();
            if(senseItem.channel != null){
                pidb.album_name=senseItem.channel.getName();
            }
            // `record_dt` is in seconds and is widened to long before multiplying, so a value such
            // as 1500000000 becomes 1500000000000 ms without int overflow.
            pidb.title=StringUtils.formatDate((long)senseItem.media.sound.meta.record_dt*1000L, "yyyy/MM/dd HH:mm");
            // The int cast drops any fractional seconds before scaling, so 12.7 becomes 12000 ms.
            pidb.durationMsec = ((int)senseItem.media.sound.meta.duration)*1000;
        }
        return pidb;
    }

    /**
     * Stores both the song id and the session id, so `equals` can match items either by song or by
     * session.
     */
    public static PlayItemBean playItemWithRadioSessionDTO(RadioSessionDto radioSessionItem,long channelId){
        PlayItemBean pidb=new PlayItemBean();
        pidb.id=radioSessionItem.song.id;
        pidb.sessionId= radioSessionItem.id;
        pidb.channelId=channelId;
        pidb.source_url=radioSessionItem.song.source_url;
        pidb.title=radioSessionItem.song.name;
        pidb.artist_name=radioSessionItem.song.artist_name;
        pidb.album_name=radioSessionItem.song.album_name;
        pidb.album_art_url=radioSessionItem.song.album_art_url;
        pidb.durationMsec=radioSessionItem.song.duration*1000;
        pidb.shouldStopTime = radioSessionItem.endTimestamp;
        return pidb;
    }

    /**
     * Local songs always get channel 75. Their file location goes into `source_url`; the
     * `local_path` field is not set.
     */
    public static PlayItemBean playItemWithLocalMusicDetailDto(LocalMusicDetailDto songDto){
        PlayItemBean pidb=new PlayItemBean();
        pidb.channelId = 75L;
        if(!StringUtils.isEmpty(songDto.get_id())){
        	pidb.id=Long.valueOf(songDto.get_id());
        }
        pidb.title=songDto.getName();
        pidb.album_name=songDto.getAlbum();
        pidb.artist_name=songDto.getAuthor();
        pidb.album_art_url=songDto.getIcon();
        pidb.source_url = songDto.getLocal_path();
        return pidb;
    }
    
    /**
     * Returns null when the favorite or its song is missing, so callers must check the result.
     */
    public static PlayItemBean playitemWithSongDTO(UserSongsDto.FavDto favrDto){
    	PlayItemBean pidb  = null;
    	if(favrDto!=null&&favrDto.song!=null){
    		pidb  = new PlayItemBean();
    		UserSongsDto.MusicDto musicDto = favrDto.song;
    		pidb.id=musicDto.id;
    		pidb.soundId = 0;
    		pidb.album_art_url=musicDto.cover;
    		pidb.album_name=musicDto.album_name;
    		pidb.artist_name=musicDto.author;
    		pidb.source_url=musicDto.src;
    		pidb.title=musicDto.title;
    	}
    	return pidb;
    }
    
    /**
     * Requires a positive sense id, so two items that both have sense id 0 are never the same
     * sense.
     */
    public boolean isSameSense(PlayItemBean item){
    	boolean ret = false;
        if(item != null && senseId>0 && senseId == item.senseId ){
            ret = true;
        }
    	return ret;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if(o != null && o instanceof PlayItemBean){
            PlayItemBean item = (PlayItemBean) o;
            if(senseId > 0 && senseId == item.senseId){
                ret = true;
            }else if(id>0 && id == item.id){
                ret = true;
            }else if(soundId>0 && soundId == item.soundId){
                ret = true;
            }else if(!TextUtils.isEmpty(sessionId) && TextUtils.equals(sessionId,item.sessionId)){
                ret = true;
            }
        }
        return ret;
    }
}
