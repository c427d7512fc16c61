/*
 * Turns sense and punch drafts into PostDraftBean records. Each record holds a list of single
 * posts: upload requests for the media files, then one final create request whose JSON refers to
 * the earlier uploads by their list index. Media are first placed in a drafts folder under the
 * app's files directory. Bitmaps are written there as JPEG and existing files are copied, under
 * names that carry the draft's random id. The upload helpers return null when a file cannot be
 * placed, and both builders then drop the whole draft.
 */
package com.nortarix.android.http;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.newhttp.HttpUtils_2;
import com.nortarix.android.bean.PostDraftBean;
import com.nortarix.android.bean.PostDraftBean.PostDraftSinglePost;
import com.nortarix.android.bean.PunchCreateResult;
import com.nortarix.android.bean.SenseCreateResultDto;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PostDatas {

	/**
	 * Stored in PostDraftBean.type, so a saved draft records which builder made it.
	 */
	public static final String TYPE_PUNCH = "punch";
	public static final String TYPE_SENSE = "sense";

	/**
	 * Built once, when the class is first loaded, from the application's files directory; it is
	 * created on demand by getDraftFilePlace.
	 */
	static File POST_DRAFT_FOLDER = new File(SameApplication.sameApp.getFilesDir().getAbsolutePath() + "/drafts");
	static final Gson gson = GsonHelper.getGson();
	/**
	 * Type token that makes gson write every request body as a flat JSON object of string keys to
	 * string values.
	 */
	static final Type stringStringMap = new TypeToken<Map<String, String>>() {
	}.getType();

	/**
	 * Target size in pixels for the shorter side of a thumbnail; createThumbnail scales toward it.
	 */
	static final int BITMAP_THUMBNAIL_SIZE = 128;
    
    /**
     * Gives each draft a new UUID. The UUID keys its files in the drafts folder and is added to
     * the create URL as the r parameter.
     */
    private static String createRandomId() {
    	return UUID.randomUUID().toString();
    }
    
    /**
     * Returns true only when the whole read/write loop finishes. Any exception is swallowed and
     * yields false, and a partial dst may be left behind.
     */
    static boolean copy(File src, File dst){
    	boolean succ = false;
    	InputStream in = null;
    	OutputStream out = null;
		try {
	        in = new FileInputStream(src);
	        out = new FileOutputStream(dst);
	        
	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at end of stream, and 0 does not happen for a blocking file read
	        // with a non-empty buffer, so > 0 ends the loop only at end of stream.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	        succ = true;
		} catch (Throwable e) {
		} finally {
			// Each stream is closed in its own try, so a failing close on the input still lets the
			// output be closed.
			if (in != null) {
				try {
					in.close();
				} catch (Throwable e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Throwable e) {
				}
			}
		}
        return succ;
    }
    
    /**
     * Creates the drafts folder if it is missing, so callers can write the returned file at once.
     */
    static File getDraftFilePlace(String random_id, String fileID) {
        if (!POST_DRAFT_FOLDER.exists()) {
            POST_DRAFT_FOLDER.mkdirs();
        }

    	// For example, random id abc and file id photo.jpg give drafts/[abc]photo.jpg[]. Two
    	// drafts using the same file id therefore never share a file.
    	File f = new File(POST_DRAFT_FOLDER.getAbsolutePath() + 
                "/[" + random_id + "]" + fileID + "[]");
        return f;
    }
    
    /**
     * Returns the draft-folder path of the file, or null when path is null, the file does not
     * exist, or the copy fails.
     */
    static String moveFileToDraftFolder(String path, String random_id, String fileID) 
    {
        String ret = null;
    	if (path != null) {
    		File f = new File(path);
    		if (f.exists()) {
    			File place = getDraftFilePlace(random_id, fileID);
    			// A file already at its draft place is not copied onto itself. This is the case
    			// for bitmaps written by putBitmapToDraftFolder.
    			if (f.getAbsolutePath().equals(place.getAbsolutePath())) {
    				ret = place.getAbsolutePath();
    			} else if (!copy(f, place)) {
    				LogUtils.e("PostDatas", "error copying file: " + f + " " + place);
    			} else {
    				ret = place.getAbsolutePath();
    			}
    		}
    	}
    	return ret;
    }
    
    /**
     * Writes the bitmap as JPEG at quality 90 to the draft place for id. Returns null for a null
     * or recycled bitmap.
     */
    static String putBitmapToDraftFolder(PostDraftBean result, String id, Bitmap bitmap) {
    	String path = null;
        if (bitmap != null) {
        	File f = getDraftFilePlace(result.random_id, id);
        	BufferedOutputStream ostream = null;
        	// the path is returned whenever writing was attempted, even if it failed
        	boolean attempted = false;
    		try {
    			// A recycled bitmap cannot be compressed, so it is skipped and attempted stays
    			// false, which makes the method return null.
    			if (!bitmap.isRecycled()) {
    				attempted = true;
	    			ostream = new BufferedOutputStream(new FileOutputStream(f), 2048);
	    			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
    			}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				LogUtils.e("PostDatas", "file not found exception when cache bitmap to file", e);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.e("PostDatas", "exception when cache bitmap to file", e);
			} finally {
				// Flushing the buffered stream before closing pushes its last buffered bytes to
				// the file.
				if (ostream != null) {
					try {
						ostream.flush();
					} catch (IOException e) {
					}
				}
				if (ostream != null) {
					try {
						ostream.close();
					} catch (IOException e) {
					}
				}
			}
    		// A failed write can still leave no file or a partial one. The exists check in
    		// moveFileToDraftFolder then decides, when the path reaches createUploadPhoto.
    		if (attempted) {
    			path = f.getAbsolutePath();
    		}
        }
        return path;
    }

    /**
     * Writes the bitmap into the drafts folder and then reuses the file-path overload. The move
     * step finds the file already in place and skips the copy.
     */
    static PostDraftSinglePost createUploadPhoto(PostDraftBean result, String id, 
    		Bitmap bitmap, String crop_info) 
    {
        String path = putBitmapToDraftFolder(result, id, bitmap);
        return createUploadPhoto(result, id, path, crop_info);
    }

    /**
     * Returns null when the file cannot be placed in the drafts folder. The builders treat this as
     * a failure of the whole draft.
     */
    static PostDraftSinglePost createUploadPhoto(PostDraftBean result, String id, 
    		String filepath, String crop_info) 
    {
    	PostDraftSinglePost ret = null;
        String path = moveFileToDraftFolder(filepath, result.random_id, id);
        if (path != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            // The photo value is the literal marker ~[FILE]~ rather than a path. The file's path
            // travels separately as the single post's third argument.
            map.put("photo", "~[FILE]~");
            if (StringUtils.isNotEmpty(crop_info)) {
            	map.put("crop_info", crop_info);	
            }
            String json = gson.toJson(map, stringStringMap);
            // Upload posts target the upload backend given by HttpUtils_2.backend; the final
            // create posts below use relative paths instead.
            ret = new PostDraftSinglePost(HttpUtils_2.backend("http://upload.postdrafts.example/v2/"), json, path);
        }
        return ret;
    }


    /**
     * Same as createUploadPhoto for an existing file, but keyed audio and with no crop info.
     */
    static PostDraftSinglePost createUploadAudio(PostDraftBean result, String id,
                                                 String filepath)
    {
        PostDraftSinglePost ret = null;
        String path = moveFileToDraftFolder(filepath, result.random_id, id);
        if (path != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("audio", "~[FILE]~");
            String json = gson.toJson(map, stringStringMap);
            ret = new PostDraftSinglePost(HttpUtils_2.backend("http://upload.postdrafts.example/v2/"), json, path);
        }
        return ret;
    }

    /**
     * Same pattern for video, keyed video.
     */
    private static PostDraftSinglePost createUploadVideo(PostDraftBean result, String id, String filepath) {
        PostDraftSinglePost ret = null;
        String path = moveFileToDraftFolder(filepath, result.random_id, id);
        if (path != null) {
            Map<String, String> map = new HashMap<>();
            map.put("video", "~[FILE]~");

            String json = gson.toJson(map, stringStringMap);
            ret = new PostDraftSinglePost(HttpUtils_2.backend("http://upload.postdrafts.example/v2/"), json, path);
        }
        return ret;
    }
    
    /**
     * Scales only when both sides exceed the target by more than 10 percent. For example, 1024x512
     * gives a = min(8, 4) = 4 and becomes 256x128, while 140x130 gives a of about 1.016 and is
     * written unscaled. A zero-sized bitmap yields null.
     */
    static String createThumbnail(PostDraftBean result, String id, Bitmap b) 
    {
    	String path = null;
		int w = b.getWidth();
		int h = b.getHeight();
		if (w > 0 && h > 0) {
			float a = Math.min(w * 1.0f / BITMAP_THUMBNAIL_SIZE, h * 1.0f / BITMAP_THUMBNAIL_SIZE);
			if (a > 1.1f) {
				w = (int)(w / a);
				h = (int)(h / a);
				b = Bitmap.createScaledBitmap(b, w, h, true);
			}
			path = putBitmapToDraftFolder(result, id, b);
		}
    	return path;
    }

    /**
     * Preview fields shared by sense and punch drafts; the builders copy them into the bean's
     * preview_title and preview_pic.
     */
    public abstract static class Draft {
    	public String preview_title;
    	public String preview_pic_url;
    	public Bitmap preview_pic_bitmap;
    }
    
    /**
     * Sticker sub-draft of a sense. createSense serializes it into its own JSON string under the
     * sticker key.
     */
    public static class StickerDraft {
    	public long author_id;
    	public String text;
    	public String photo_url;
    	public String photo_cropinfo;
    	public Bitmap photo_bitmap;
    	public Bitmap thumb_bitmap;
    	public String audio_path;
    }
    
    public static class AudioDraft {
    	public String audio_path;
    	public String waveform;
    	public String meta;
    }

    /**
     * duration is used only in the uploaded video's file id, as in _video_15.mp4.
     */
    public static class VideoDraft {
        public String video_path;
        public int duration;
        public String preview_path;
        public String sticker_url;
        public long record_at;
    }

    public static class SenseDraft extends Draft {
    	public long channel_id;
    	public String txt;
    	public String choices;
    	public String media_id;
    	public String photo_url;
    	public String photo_cropinfo;
    	public Bitmap photo_bitmap;
    	public String song_id;
    	public StickerDraft sticker;
    	public AudioDraft audio;
        public VideoDraft video;
    }

    public static class PunchDraft extends Draft {
    	public long channel_id;
    	public String value1;
    	public String value2;
    	public String value1_photo_cropinfo;
    	public Bitmap value1_photo_bitmap;
    	public boolean delete_on_fail;
    }

    /**
     * Returns null for a null draft or when any upload post could not be created.
     */
    public static PostDraftBean createSense(SenseDraft sd) 
    {
        PostDraftBean result = null;
    	if (sd != null) {
    	    result = new PostDraftBean();
            result.random_id = createRandomId();
            result.key = Long.toString(sd.channel_id);
            result.type = TYPE_SENSE;
            result.preview_title = sd.preview_title;
            // Preview picture precedence is: a thumbnail of preview_pic_bitmap, then
            // preview_pic_url, then a thumbnail of the post photo. If none applies, preview_pic is
            // left unset.
            if (sd.preview_pic_bitmap != null) {
                result.preview_pic = createThumbnail(result, "preview_pic.jpg", sd.preview_pic_bitmap);
            } else if (sd.preview_pic_url != null) {
                result.preview_pic = sd.preview_pic_url;
            } else if (sd.photo_bitmap != null) {
                result.preview_pic = createThumbnail(result, "preview_pic.jpg", sd.photo_bitmap);
            }
            
            HashMap<String, String> finalPostData = new HashMap<String, String>();
            finalPostData.put("channel_id", Long.toString(sd.channel_id));
            
            // Upload posts are added in order. Each reference records sps.size() just before its
            // add, so the number in ~[postN/...]~ is that upload's index in posts.
            List<PostDraftSinglePost> sps = new ArrayList<PostDraftSinglePost>();
            if (sd.photo_bitmap != null) {
                // With a photo and a sticker photo, the photo is post0 (src ~[post0/key]~), the
                // sticker photo is post1, and the create post is added last as post2.
                int post_photo = sps.size();
    			sps.add(createUploadPhoto(result, "photo.jpg", sd.photo_bitmap, sd.photo_cropinfo));
    			finalPostData.put("src", String.format("~[post%d/key]~", post_photo));
    		} else if (StringUtils.isNotEmpty(sd.photo_url)) {
    			finalPostData.put("src", sd.photo_url);
    		}

            if (StringUtils.isNotEmpty(sd.txt)) {
                finalPostData.put("txt", sd.txt);    		    
            }
            
            if (StringUtils.isNotEmpty(sd.choices)) {
                finalPostData.put("choices", sd.choices);    		    
            }
            
            if (StringUtils.isNotEmpty(sd.media_id)) {
                finalPostData.put("media_id", sd.media_id);    		    
            }

			if (!TextUtils.isEmpty(sd.song_id)) {
				finalPostData.put("song_id", sd.song_id);
			}
    		
    		if (sd.sticker != null) {
    			HashMap<String, String> finalPostStickerData = new HashMap<String, String>();
    			finalPostStickerData.put("author_id", Long.toString(sd.sticker.author_id));
    			finalPostStickerData.put("text", sd.sticker.text);
    			if (sd.sticker.photo_bitmap != null) {
    			    int post_sticker_photo = sps.size();
    				sps.add(createUploadPhoto(result, "sticker_photo.jpg", sd.sticker.photo_bitmap, sd.sticker.photo_cropinfo));
    				finalPostStickerData.put("photo", String.format("~[post%d/key]~", post_sticker_photo));
    			} else if (StringUtils.isNotEmpty(sd.sticker.photo_url)) {
    				finalPostStickerData.put("photo", sd.sticker.photo_url);
    			}
    			if (sd.sticker.thumb_bitmap != null) {
                    int post_sticker_thumb = sps.size();
                    sps.add(createUploadPhoto(result, "sticker_thumb.jpg", sd.sticker.thumb_bitmap, null));
                    finalPostStickerData.put("thumb", String.format("~[post%d/key]~", post_sticker_thumb));
                }
    			if (StringUtils.isNotEmpty(sd.sticker.audio_path)) {
    			    int post_sticker_audio = sps.size();

    			    // The file id for the sticker audio is built from the clip's upload duration,
    			    // its modification time in seconds, and the hash of the draft's random id.
    			    float audioLength = HttpAPI.getAudioDurationForUpload(new File(sd.sticker.audio_path));
    			    long createTime = new File(sd.sticker.audio_path).lastModified() / 1000;
    			    int random = result.random_id.hashCode();

    			    sps.add(createUploadAudio(result, String.format("%s_%s_s%s.amr", createTime, random, audioLength), sd.sticker.audio_path));
    				// Audio and video references use /url, while photo references use /key.
    				finalPostStickerData.put("audio", String.format("~[post%d/url]~", post_sticker_audio));
    			}

    			finalPostData.put("sticker", gson.toJson(finalPostStickerData, stringStringMap));
    		}
    		
            // waveform and meta are put whenever an audio sub-draft exists, even when it has no
            // audio file to upload.
            if (sd.audio != null) {
                if (!TextUtils.isEmpty(sd.audio.audio_path)) {
                    int post_audio = sps.size();
                    sps.add(createUploadAudio(result, "_audio_.mp3", sd.audio.audio_path));
                    finalPostData.put("audio_source_url", String.format("~[post%d/url]~", post_audio));
                }
                finalPostData.put("waveform", sd.audio.waveform);
                finalPostData.put("meta", sd.audio.meta);
            }

            // The video file and its preview image are separate uploads, each recorded by its own
            // index.
            if (sd.video != null) {
                if (!TextUtils.isEmpty(sd.video.video_path)) {
                    int post_video = sps.size();
                    sps.add(createUploadVideo(result, String.format("_video_%s.mp4", sd.video.duration), sd.video.video_path));
                    finalPostData.put("video_source_url", String.format("~[post%d/url]~", post_video));
                }

                if (!TextUtils.isEmpty(sd.video.preview_path)) {
                    int post_video_preview = sps.size();
                    sps.add(createUploadPhoto(result, "video_preview.jpg", sd.video.preview_path, null));
                    finalPostData.put("cover_url", String.format("~[post%d/key]~", post_video_preview));
                }

                if (!TextUtils.isEmpty(sd.video.sticker_url)) {
                    finalPostData.put("sticker_url", sd.video.sticker_url);
                }

            }

    		String url = String.format("/sense/create?r=%s", result.random_id);
    		String json = gson.toJson(finalPostData, stringStringMap);

    		// The create post has no file and is added after every upload, so all indices written
    		// above point to earlier entries.
    		sps.add(new PostDraftSinglePost(url, json));

    		result.result_class = SenseCreateResultDto.class.getName();
    		int n = sps.size();
    		// Copies posts in list order. A null from any upload helper drops the whole draft
    		// rather than sending a create request that refers to a missing upload.
    		for (int i = 0; i < n; ++i) {
    		    if (sps.get(i) == null) {
    		        result = null;
    		        break;
    		    }
    			result.posts[i] = sps.get(i);
    		}
    	}
    	return result;
    }

    /**
     * Builds a single-step punch draft. Unlike createSense it dereferences pd directly, and it
     * returns null only when the photo upload could not be created.
     */
    public static PostDraftBean createPunch(PunchDraft pd) 
    {
        PostDraftBean result = new PostDraftBean();
        result.random_id = createRandomId();
        result.key = Long.toString(pd.channel_id);
        result.type = TYPE_PUNCH;
        result.preview_title = pd.preview_title;
        if (pd.preview_pic_bitmap != null) {
            result.preview_pic = createThumbnail(result, "preview_pic.jpg", pd.preview_pic_bitmap);
        } else if (pd.preview_pic_url != null) {
            result.preview_pic = pd.preview_pic_url;
        }

        HashMap<String, String> data = new HashMap<String, String>();
        List<PostDraftSinglePost> sps = new ArrayList<PostDraftSinglePost>();
        // A value1 photo replaces the text value1 with a reference to its upload, here always
        // post0, since it is the only possible upload.
        if (pd.value1_photo_bitmap != null) {
            int post_photo = sps.size();
            sps.add(createUploadPhoto(result, "photo.jpg", pd.value1_photo_bitmap, pd.value1_photo_cropinfo));
            data.put("value1", String.format("~[post%d/key]~", post_photo));
        } else if (StringUtils.isNotEmpty(pd.value1)) {
            data.put("value1", pd.value1);
        }
        if (StringUtils.isNotEmpty(pd.value2)) {
            data.put("value2", pd.value2);        	
        }
        
        // The punch fields are nested: data is serialized to a JSON string first and stored as the
        // single data value of the outer body.
        HashMap<String, String> finalPostData = new HashMap<String, String>();
        finalPostData.put("data", gson.toJson(data, stringStringMap));
        
        // The channel id goes both into the path and into the bean's key, and the random id goes
        // in as r.
        String url = String.format("/channel/%s/punch?r=%s", pd.channel_id, result.random_id);
        String json = gson.toJson(finalPostData, stringStringMap);

        sps.add(new PostDraftSinglePost(url, json));

        result.result_class = PunchCreateResult.class.getName();
        for (int i = 0, n = sps.size(); i < n; ++i) {
            if (sps.get(i) == null) {
                return null;
            }
            result.posts[i] = sps.get(i);
        }
        // Set only after all posts were copied, since an earlier return discards the bean.
        result.delete_on_fail = pd.delete_on_fail;
        return result;
    }
}
