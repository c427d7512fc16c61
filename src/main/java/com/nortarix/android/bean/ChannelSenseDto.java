/*
 * Models one sense in a channel and builds display and sharing text and images from its nested
 * channel, media and user objects. getTitle and getPhoto try the sense's own txt or photo first,
 * then music, movie, sticker and product media, then category-specific fallbacks. The share
 * methods pick a string resource by the channel's cate number and reuse getTitle, getPhoto,
 * getDisplayText and hasProductShareCopy. getWXShareFriendsTitle falls back to getWXShareTitle.
 * Resource lookups go through the SameApplication context, so it must exist before these run.
 */
package com.nortarix.android.bean;

import android.content.Context;
import android.text.TextUtils;

import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.cache.ShareData;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.ShareApi;
import com.nortarix.android.utils.StringUtils;

import java.util.List;

public class ChannelSenseDto {

	public String id;
	public String txt;
	public UserInfo user;
	public ChannelMediaInfoDto media;
	public NewChannelInfoDetailChannelDto channel;
	public transient int collects;
	public int replies;
	public int views;
	public int likes;
	public String created_at;
	public String photo;
	public int is_liked;
	public List<ReplyDto> recent_replies;
	
	public int destroyed;

	/**
	 * Client-side view state, kept out of Java serialization by transient: isExpanded starts false
	 * as a boxed Boolean, isCollect starts at 0, and rankListExpendedType starts at TYPE_ELLIPSIS.
	 */
	public transient Boolean isExpanded = false;
	public transient int isCollect = 0;
	public transient int rankListExpendedType = ChannelSenseDto.TYPE_ELLIPSIS;

	/**
	 * Values for rankListExpendedType: 0 for expanded, 1 for ellipsized.
	 */
	public static final int TYPE_EXPENDED = 0;
	public static final int TYPE_ELLIPSIS = 1;
	
	/**
	 * Identity is the id string alone, and the other sense must have a non-null id equal to this
	 * one. Two copies of one sense from separate responses compare equal whatever their counts or
	 * view state.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof ChannelSenseDto) {
			return ((ChannelSenseDto) o).id != null
					&& ((ChannelSenseDto) o).id.equals(id);
		}
		return false;
	}

	/**
	 * Hashes the same id that equals compares, or gives 0 when it is null, so hash sets and maps
	 * keep one entry per id.
	 */
	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * 0 stands for no channel; Empty overrides this with -999.
	 */
	public int getCate() {
		return channel == null ? 0 : channel.getCate();
	}

	/**
	 * Prefers a non-empty product description over txt, so the result is null when txt is null and
	 * there is no description.
	 */
	public String getDisplayText() {
		return media != null && media.product != null && StringUtils.isNotEmpty(media.product.description)
				? media.product.description : txt;
	}

	/**
	 * Fallback order: the formatted check-in string for cate 7 with a user, then txt, then the
	 * music, movie and sticker texts, then the product title, then the recording time, and finally
	 * "".
	 */
	public String getTitle() {
		if (channel != null) {
			String channelName = channel.getName();
			int cate = channel.getCate();
			// Cate 7 without a user falls through to the txt chain below.
			if (7 == cate) {
				if (user != null) {
                    String userName = user.getUsername();
					return String.format("%s在【%s】的打卡记录", userName, channelName);
				}
			}
		}
		if (!TextUtils.isEmpty(txt)) {
			return txt;
		} else {
			if(media != null) {
				// music
				ChannelMusicInfoDto music = media.getMusic();
				if (music != null) {
					if (music.getTitle() != null && !"".equals(music.getTitle())) {
						return music.getTitle();
					}
				}
				// movie
				ChannelMovieInfoDto movie = media.getMovie();
				if (movie != null) {
					if (movie.getTitle() != null && !"".equals(movie.getTitle())) {
						return movie.getTitle();
					}
				}
				// sticker
				ChannelStickerInfoDto sticker = media.getSticker();
				if (sticker != null) {
					// Only the empty string is rejected here, so a null sticker text is returned
					// and getTitle can yield null.
					if (!"".equals(sticker.getText())) {
						return sticker.getText();
					}
				}
				// product
				ProductInfoDto product = media.product;
				if (product != null && StringUtils.isNotEmpty(product.title)) {
					return product.title;
				}
				if (media.sound != null && media.sound.meta != null && media.sound.meta.record_dt > 0) {
					// record_dt holds seconds and is widened to long before multiplying. For
					// example, 2,000,000,000 seconds times 1000 exceeds the int range but fits in
					// a long.
					return StringUtils.formatDate((long) media.sound.meta.record_dt * 1000, "yyyy/MM/dd HH:mm");
				}
			}
		}
        return "";
	}
	/**
	 * Follows the shape of getTitle for images: photo, music cover, movie cover, sticker photo,
	 * the first product picture, then the user avatar for cate 11. Next comes a cached punch value
	 * for channels in mode 2, and null when none apply.
	 */
	public String getPhoto() {
		if (!TextUtils.isEmpty(photo)) {
			return photo;
		} else {
			if(media != null) {
				// music
				ChannelMusicInfoDto music = media.getMusic();
				if (music != null) {
					if (music.getCover() != null && !"".equals(music.getCover())) {
						return music.getCover();
					}
				}
				// movie
				ChannelMovieInfoDto movie = media.getMovie();
				if (movie != null) {
					if (movie.getCover() != null && !"".equals(movie.getCover())) {
						return movie.getCover();
					}
				}
				// sticker
				ChannelStickerInfoDto sticker = media.getSticker();
				if (sticker != null) {
					if (!TextUtils.isEmpty(sticker.getPhoto())) {
						return sticker.getPhoto();
					}
				}
				// product
				ProductInfoDto product = media.product;
				if (product != null && product.getPictures() != null && product.getPictures().length > 0) {
					return product.getPictures()[0];
				}
				if(11 == getCate()) {
					if(user != null && !TextUtils.isEmpty(user.getAvatar())) {
						return user.getAvatar();
					}
				}
			} 
			
			// Runs whenever photo is empty, even when media is null.
			if(channel != null && channel.config != null && 2 == channel.config.mode) {
				// Reads HttpAPI's cache for the path /punch/ plus this id. When that yields
				// nothing, or the first result has no non-empty value1, the method ends with null.
				SensePunchesDto punches = (SensePunchesDto) HttpAPI.getCache(String.format("/punch/%s", id), SensePunchesDto.class, false);
				if(punches != null && punches.results != null && punches.results.length > 0 && punches.results[0].content != null) {
					if(StringUtils.isNotEmpty(punches.results[0].content.value1)) {
						return punches.results[0].content.value1;
					}
				}
			}
		}
        return null;
	}
	
	public String getShareLink() {
		return String.format(ShareApi.SHARE_SENSE_LINK, id);
	}

	/**
	 * 微信分享
	 */
	public String getWXShareFriendsTitle() {
		// Cates 1 and 2 use the text template and 11 uses the audio template. Cate 10 uses the
		// product share copy when present, and every other case, including 10 without a copy,
		// returns getWXShareTitle.
		Context context = SameApplication.sameApp;
		int cate = channel == null ? 0 : channel.getCate();
		String channelName = channel == null ? "" : channel.getName();
		if (StringUtils.isEmpty(channelName)) {
			channelName = context.getString(R.string.share_default_channelname);
		}

		if (1 == cate || 2 == cate) {
			return context.getResources().getString(R.string.msg_weixin_share_txt_channel, channelName,
					StringUtils.isEmpty(txt) ? "" : txt);
		} else if (11 == cate) {
		    // For cate 11 with empty txt, user and media.sound.meta are read without null checks,
		    // so such senses must carry both. The fallback reads as "name - yyyy/MM/dd HH:mm".
		    return context.getResources().getString(R.string.msg_weixin_share_audio_channel,
                    TextUtils.isEmpty(txt) ? (user.getUsername() + " - " + StringUtils.formatDate((long) media.sound.meta.record_dt * 1000, "yyyy/MM/dd HH:mm")) : txt, channelName);
		} else if (10 == cate) {
            if (hasProductShareCopy()) {
                return media.product.features.share_copy;
            }
        }
		return getWXShareTitle();
	}

	/**
	 * 微信分享
	 */
	public String getWXShareDescription() {
		String description = "";
		// Cates 10 and 13 get an empty description. All others, including 0 for no channel and
		// -999 for Empty, use getTitle.
		if(getCate() == 10) {
		    description = "";
        } else if(getCate() == 13) {
            description = "";
        } else if (StringUtils.isEmpty(description)) {
			description = getTitle();
		}
		return description;
	}

    public String getCardShareTitle(int shareTo) {
        int cate = channel == null ? 0 : channel.getCate();
        String sender = "";
        // Compares the local user id, turned into a string, with the poster's id. User and channel
        // must be non-null, since both are dereferenced below.
        if ((LocalUserInfoUtils.getSharedInstance().getUserId() + "").equals(user.getUserId())) {
            sender = SameApplication.getAppContext().getResources().getString(R.string.mine);
        } else {
            sender = user.getUsername();
        }
        String shareTitle = SameApplication.getAppContext().getResources().getString(R.string.share_qq_card_txt, sender, channel.getName());
        // Share target QZONE gets a "来自same " prefix.
        if (shareTo == ShareData.QZONE) {
            shareTitle = "来自same " + shareTitle;
        }
        return shareTitle;
    }

    public String getStickerShareTitle(int shareTo) {
        // With no channel the title stays "", so QZONE yields the prefix alone.
        String shareTitle = "";
        if (channel != null) {
            shareTitle = SameApplication.getAppContext().getResources().getString(R.string.msg_weixin_share_only_channel_title, channel.getName());
        }
        if (shareTo == ShareData.QZONE) {
            shareTitle = "来自same " + shareTitle;
        }
        return shareTitle;
    }

	/**
	 * QQ分享
	 */
	public String getQQShareDescription() {
		String description = "";
		// Cates 6, 10 and 13 share with an empty description; the others use getDisplayText, which
		// may return null.
		int cate = channel == null ? 0 : channel.getCate();
		if(6 == cate || 13 == cate || 10 == cate) {
			// no description for these categories
		} else {
			description = getDisplayText();
		}
		return description;
	}
	

	/**
	 * 微信分享
	 */
	public String getWXShareTitle() {
		Context context = SameApplication.sameApp;
		int cate = channel == null ? 0 : channel.getCate();
		String channelName = channel == null ? "" : channel.getName();
		// The " by " prefix is built here so the template receives it ready-made. It is empty
		// without a user, and only the cate 1 and 2 template uses it.
		String userName = user == null ? "" : " by " + user.getUsername();

		if (StringUtils.isEmpty(channelName)) {
			channelName = context.getString(R.string.share_default_channelname);
		}

		// An empty title is returned for cates with no branch below, and for cates 3, 4, 5 and 13
		// whose media part is missing.
		String msg = "";
		if (1 == cate || 2 == cate) {
			msg = context.getResources().getString(R.string.msg_weixin_share_txt_channel, channelName, userName);
		} else if (3 == cate) {
			if (media != null && media.getMusic() != null) {
				msg = context.getResources().getString(R.string.msg_weixin_share_music_channel,
						media.getMusic().getTitle(), channelName);
			}
		} else if (4 == cate) {
			if (media != null && media.getMovie() != null) {
				// Movies reuse the music template, filled with the movie title.
				msg = context.getResources().getString(R.string.msg_weixin_share_music_channel,
						media.getMovie().getTitle(), channelName);
			}
		}
		else if (5 == cate) {
			if(media != null && media.getChannel() != null) {
			    msg = context.getResources().getString(R.string.msg_weixin_share_c_channel, media.getChannel().getName());
			} 
		}  else if (6 == cate) {
            msg = context.getResources().getString(R.string.msg_weixin_share_vote_channel, StringUtils.isEmpty(txt) ? "" : txt, channelName);
        } else if (10 == cate) {
            if (hasProductShareCopy()) {
                msg = media.product.features.share_copy;
            } else {
                msg = context.getResources().getString(R.string.msg_weixin_share_product_channel, StringUtils.isEmpty(txt) ? "" : txt, channelName);
            }
        } else if(11 == cate) {
		    msg = context.getResources().getString(R.string.msg_weixin_share_only_channel_title, channelName);
		} else if(13 == cate) {
			if(media != null && media.getVideo() != null) {
				msg = context.getResources().getString(R.string.msg_weixin_share_video_channel, channelName, StringUtils.isEmpty(txt) ? "" : txt);
			}
		}
		return msg;
	}

	public String getSharePhoto() {
		// Only cates 2, 3, 4, 10, 11 and 13 can yield a photo; others give null. Cate 2 runs the
		// full getPhoto fallback chain.
		int cate = channel == null ? 0 : channel.getCate();
		String photoUrl = null;
		if (2 == cate) {
			photoUrl = getPhoto();
		} else if (3 == cate) {
			if (media != null && media.getMusic() != null)
				photoUrl = media.getMusic().getCover();
		} else if (4 == cate) {
			if (media != null && media.getMovie() != null)
				photoUrl = media.getMovie().getCover();
		} else if (10 == cate) {
			if (media != null && media.product != null && StringUtils.isNotEmpty(media.product.pictures)) {
				// pictures is one comma-separated string here and only its first entry is used, so
				// "a.jpg,b.jpg" gives "a.jpg".
				photoUrl = media.product.pictures.split(",")[0];
			}
		} else if (11 == cate) {
			if(user != null && !TextUtils.isEmpty(user.getAvatar())) {
				photoUrl = user.getAvatar();
			}
        } else if (13 == cate) {
            if(media != null && media.getVideo() != null) {
                photoUrl = media.getVideo().getCover();
            }
        }
		return photoUrl;
	}

	/**
	 * Returns the channel config mode, or -1 when there is no channel or config. Mode 2 is the
	 * case getPhoto checks for punch data.
	 */
	public int getCardChannelMod() {
		if (channel != null && channel.config != null) {
			return channel.config.mode;
		}
		return -1;
	}

    /**
     * Checks each link of media.product.features.share_copy, so callers can read that chain
     * directly once this returns true.
     */
    public boolean hasProductShareCopy() {
        return media != null && media.product != null && media.product.features != null
                && StringUtils.isNotEmpty(media.product.features.share_copy);
    }

    /**
     * Placeholder sense with extra display fields. Its getCate value of -999 matches none of the
     * cate numbers tested through getCate, so getPhoto skips the avatar case and
     * getWXShareDescription uses getTitle. Methods that read channel.getCate() directly are
     * unaffected.
     */
    public static class Empty extends ChannelSenseDto {
        public String text = "";
        public int specialType = 0;
        public int specialCate = 0;

        public int imageRes = 0;

        @Override
        public int getCate() {
            return -999;
        }
    }
}
