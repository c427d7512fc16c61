/*
 * Static helpers for a user's liked songs and sounds, their offline downloads, and the server
 * calls behind them. Like and unlike requests go through HttpAPIShortcuts with wrapper listeners
 * that change the local MyMusic database only after the server succeeds. Unlike also deletes the
 * item's offline file. Syncing the liked lists pages through server results and posts an EventBus
 * event when it finishes or fails. Downloads build a local path, record an OfflineMusic task and
 * queue a DownloadInfo with SameDownloadManager. Static fields hold a lazily loaded
 * source-url-to-path map and the pending ids of batch operations across callbacks.
 */
package com.nortarix.android.service.music;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.ChannelSenseListDto;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.bean.RandomMusicSensesResultDto;
import com.nortarix.android.bean.UserSongsDto;
import com.nortarix.android.db.DownloadInfo;
import com.nortarix.android.db.MyMusic;
import com.nortarix.android.db.OfflineMusic;
import com.nortarix.android.http.HttpAPI.HttpAPIShortcuts;
import com.nortarix.android.http.HttpAPI.Listener;
import com.nortarix.android.http.HttpAPI.WrapperListener;
import com.nortarix.android.http.SameDownloadManager;
import com.nortarix.android.utils.FileUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.SdStorageUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 只用来存放在线媒体资源相关方法.另外，请不要将只与业务有关的判断条件放入这个类。
 */
public class MyMediaUtils {
	
	private static final String TAG = "MyMediaUtils";
	/**
	 * 唱吧视频
	 */
	public static final int CATE_AUDIO = 11;
	/**
	 * 作品
	 */
	public static final int CATE_MUSIC = 3;
	
	/**
	 * Offline task status values; updateOfflineMusicStatus stores whatever status its caller
	 * passes into OfflineMusic.offlineStatus.
	 */
	public static final int STATUS_WAIT_DOWNLOAD =0;
	public static final int STATUS_DOWNLOADED = 1;
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_DOWNLOAD_FAIL = 3;

	/**
	 * Private constructor because the class holds only static members and is never instantiated.
	 */
	private MyMediaUtils() {

	}
	
	public static boolean isMyLike(PlayItemBean itemBean){
		return MyMusic.isLiked(itemBean);
	}
	
	/**
	 * A null MyMusic counts as not liked; otherwise the like check runs on its wrapped
	 * PlayItemBean.
	 */
	public static boolean isMyLike(MyMusic music){
		return (music != null?MyMusic.isLiked(music.data):false);
	}

	/*-----------------------------我的在线资源--------------------------------------------------*/
	
	private static HashMap<String, String> sCacheOfflineUrlMap = null;
	
	/**
	 * Rebuilds the source URL to local path map from the offline database; checkIsAlreadyOffline
	 * calls it when the map is null, and invalidCacheOfflineMap forces that reload.
	 */
	public static void resetLocalUrlCacheMap() {
		sCacheOfflineUrlMap = OfflineMusic.getOfflineUrl2PathMap();
	}
	
	/**
	 * Mutates the bean: an empty local_path is filled from the cached map by source_url. The
	 * result is true only if a file exists at local_path afterwards. A bean whose local_path is
	 * already set but points at a missing file is not looked up in the map and returns false.
	 */
	public static boolean checkIsAlreadyOffline(PlayItemBean itemBean) {
		boolean ret = false;
		if (itemBean != null) {
			if (TextUtils.isEmpty(itemBean.local_path)) {
				// The map is loaded lazily on first use or after invalidCacheOfflineMap set it to
				// null.
				if (sCacheOfflineUrlMap == null) {
					resetLocalUrlCacheMap();
				}
				if (sCacheOfflineUrlMap.containsKey(itemBean.source_url)) {
					itemBean.local_path = sCacheOfflineUrlMap.get(itemBean.source_url);
				}
			}
			if (FileUtils.isFileExist(itemBean.local_path)) {
				ret = true;
			} 
		}

		return ret;
	}
	
	/**
	 * 更严格地检查，不仅检查本地文件，而且还检查数据库
	 * @param itemBean
	 * @return
	 */
	public static boolean checkOfflineItemStrict(PlayItemBean itemBean){
		// The cheap map and file check runs first; the database lookup by id and soundId only
		// happens when that fails.
		boolean ret = checkIsAlreadyOffline(itemBean);
		if (!ret && itemBean != null){
			//这里还应当查询数据库，避免本地文件丢失
				OfflineMusic music = OfflineMusic.get(itemBean.id, itemBean.soundId);
				// A database record whose file is gone still yields false.
				if (music!=null){
					ret = FileUtils.isFileExist(music.localPath);
				}
		}
		return ret;
	}
	
	/**
	 * Prefers a file URI for an existing local_path and otherwise parses source_url; a null bean
	 * gives a null Uri.
	 */
	public static Uri getPlayItemUrl(PlayItemBean itemBean) {
		Uri uri = null;
		if (itemBean != null) {
			if (FileUtils.isFileExist(itemBean.local_path)) {
				uri = Uri.fromFile(new File(itemBean.local_path));
			} else {
				uri = Uri.parse(itemBean.source_url);
			}
		}
		return uri;
	}

	public static boolean addLikeItem(long serverId, PlayItemBean itemBean) {
		return addLikeItem(serverId, itemBean, 0);

	}

	/**
	 * A time of 0 or less is replaced by the current time in milliseconds, so the two-argument
	 * overload always records the like as happening now.
	 */
	public static boolean addLikeItem(long serverId, PlayItemBean itemBean, long time) {
		boolean ret = false;
		if (itemBean != null) {
			if (time > 0) {
				ret = MyMusic.addLike(serverId, itemBean, time);
			} else {
				ret = MyMusic.addLike(serverId, itemBean, System.currentTimeMillis());
			}
		}
		return ret;
	}

	public static int getMyLikeAudioCount() {
		return MyMusic.getLikeAudioCount();
	}

	public static int getMyLikeMediaCount() {
		return MyMusic.getLikeMediaCount();
	}

	public static MyMusic getMyMusic(long songId, long soundId) {
		return MyMusic.get(songId, soundId);
	}

	public static List<MyMusic> getMyLikeMusicList() {
		return MyMusic.getMyLikeMusic();
	}

	public static List<MyMusic> getMyLikeAudioList() {
		return MyMusic.getMyLikeSound();
	}

	/**
	 * Picks the sound endpoint when soundId is positive, else the song endpoint when id is
	 * positive. When neither id is positive, no request is sent and the listener is never called.
	 */
	public static void likeMedia(final HttpAPIShortcuts http, final PlayItemBean itemBean, final Listener<BaseDto> listener) {
		if (itemBean != null) {
			Listener<BaseDto> wrapper = new WrapperListener<BaseDto>(listener) {
				@Override
				public void onSuccessRaw(JsonElement jo, String message) {
					// The response must carry an "id" field. A positive id stores the like locally
					// before success is passed on, and any other value is reported as failure with
					// status -1.
					long serverId = jo.getAsJsonObject().get("id").getAsLong();
					LogUtils.d(TAG, "likeMedia result id = " + serverId + ", senseid = " + itemBean.senseId);
					if (serverId > 0) {
						addLikeItem(serverId, itemBean);
						super.onSuccessRaw(jo, message);
					} else {
						super.onFail(-1, null);
					}
				};

				@Override
				public void onFail(int status, String message) {
					LogUtils.d(TAG, "likeMedia fail");
					super.onFail(status, message);
				}
			};

			if (itemBean.soundId > 0) {
				// send sound server
				LogUtils.d(TAG, "likeMediaBySoundId start, senseid = " + itemBean.senseId);
				http.postEmptyDTOTransparent(String.format("/user/favorite/add/sense/%s", itemBean.senseId), null, wrapper);
			} else if (itemBean.id > 0) {
				// send song server
				LogUtils.d(TAG, "likeMediaBySongId start " + itemBean.id);
				http.postEmptyDTOTransparent(String.format("/user/song/add/%s", itemBean.id), null, wrapper);
			}
		}

	}

	/**
	 * Looks up the local MyMusic record first. If there is none, the MyMusic overload receives
	 * null, so no request is sent and no callback fires.
	 */
	public static void disLikeMedia(final HttpAPIShortcuts http, final PlayItemBean item, final Listener<BaseDto> listener) {
		if (item != null) {
			MyMusic music = MyMusic.get(item.id, item.soundId);
			disLikeMedia(http, music, listener);
		}
	}
	
	public static void disLikeMedia(final HttpAPIShortcuts http, final MyMusic item, final Listener<BaseDto> listener) {
		if (item != null) {
			ArrayList<MyMusic> items = new ArrayList<MyMusic>();
			items.add(item);
			disLikeMedia(http, items, listener);
		}
	}

	/**
	 * Holds the caller's own list during a multi-batch unlike, assigned by reference. Each
	 * successful batch removes its items from it, and the caller's success callback runs only once
	 * it is empty.
	 */
	private static ArrayList<MyMusic> sCacheDisLikeItems = null;
	/**
	 * Lists over 10 items are split into batches of 10, for example 23 items become calls of 10,
	 * 10 and 3. Each batch gets its own wrapper, and all batches share sCacheDisLikeItems.
	 */
	public static void disLikeMedia(final HttpAPIShortcuts http, final ArrayList<MyMusic> items, final Listener<BaseDto> listener) {
		final int batchSize = 10;
		if (items!=null && items.size()>batchSize){
			//批量删除的时候，每次只发10首
			sCacheDisLikeItems = items;
			ArrayList<MyMusic> musics = new ArrayList<MyMusic>();
			for (int i=0;i<items.size();i++){
				musics.add(sCacheDisLikeItems.get(i));
				if (musics.size() == batchSize){
					disLikeCacheMedia(http, musics, listener);
					musics = new ArrayList<MyMusic>();
				}
			}
			if (musics.size()>0){
				//最后一批
				disLikeCacheMedia(http, musics, listener);
			}
			
		}else{
			// Ten or fewer items go as a single batch with sCacheDisLikeItems left untouched. When
			// it is null, the batch wrapper reports success as soon as that batch succeeds.
			disLikeCacheMedia(http, items, listener);
		}

	}
	
	/**
	 * Splits one batch into song and sound unlike requests. It updates the database and deletes
	 * offline files once the batch's requests succeed.
	 */
	private static void disLikeCacheMedia(final HttpAPIShortcuts http, final ArrayList<MyMusic> items, final Listener<BaseDto> listener) {
		if (items != null && items.size() > 0) {
			// The counter lives in a one-element array so the anonymous listener can decrement a
			// value set after it is created.
			final int[] pending = new int[1];
			Listener<BaseDto> wrapper = new WrapperListener<BaseDto>(listener) {
				@Override
				public void onSuccess(BaseDto result, String message) {
					LogUtils.d(TAG, "MEDIA_UNLIKE success");
					// Returns early until the last outstanding request of this batch has
					// succeeded.
					if (--pending[0] > 0) {
						return;
					}
					//更新本地数据库
					MyMusic.disLike(items);
					//移除已经歌曲的下载
					for (MyMusic item : items){
						// Removal is synchronized on the shared list, since several batch
						// callbacks remove from it.
						if (sCacheDisLikeItems != null && !sCacheDisLikeItems.isEmpty()){
							synchronized (sCacheDisLikeItems) {
								sCacheDisLikeItems.remove(item);
							}
						} 
						deleteOfflineMusic(item.data);
					}
					
					// Success is forwarded to the caller only when no batch items remain, and the
					// shared field is cleared so a later unlike starts fresh.
					if (sCacheDisLikeItems == null || sCacheDisLikeItems.isEmpty()){
						sCacheDisLikeItems = null;
						super.onSuccess(result, message);
					}
					
				}

				@Override
				public void onFail(int status, String message) {
					LogUtils.d(TAG, "MEDIA_UNLIKE fail");
					super.onFail(status, message);
				}
			};

			ArrayList<Long> serverSongIds = new ArrayList<Long>();
			ArrayList<Long> soundSenseIds = new ArrayList<Long>();
			// songId takes priority, and songs are sent by serverSongId while sounds are sent by
			// senseId. An item with neither id positive joins no list.
			for (MyMusic item : items) {
				if (item.songId > 0) {
					serverSongIds.add(item.serverSongId);
				} else if (item.soundId > 0) {
					soundSenseIds.add(item.senseId);
				}
			}
			
			// With 3 songs and 2 sounds, pending is 2: the first success leaves 1 and returns, the
			// second reaches 0 and continues. When both lists are empty, pending is 0 and no
			// request is sent.
			pending[0] = (serverSongIds.size() > 0 ? 1 : 0) + (soundSenseIds.size() > 0 ? 1 : 0);
			// Both requests share one wrapper, so a batch holding both songs and sounds runs the
			// success handler once, after both requests succeed.
			if (serverSongIds.size() > 0) {
				// send song server
				String ids = StringUtils.join(serverSongIds.toArray(), ',',0,serverSongIds.size());
				LogUtils.d(TAG, "disLikeMedia songs start"+ids);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("ids",ids);
				http.postEmptyDTOBlocking("/user/songs/destroy", params, wrapper);
			}
			
			if (soundSenseIds.size() > 0){
				//send sound server
				String ids = StringUtils.join(soundSenseIds.toArray(), ',',0,soundSenseIds.size());
				LogUtils.d(TAG, "disLikeMedia sounds start "+ids);
				HashMap<String, String> params = new HashMap<String, String>();
				// Sound unlikes send comma-joined sense ids under "sense_ids", while songs use
				// "ids".
				params.put("sense_ids",ids);
				http.postEmptyDTOTransparent("/user/favorite/destroy", params, wrapper);
			}
			
		}

	}

	/**
	 * Each page's results are added to MyMusic, then result.next is fetched recursively. Event 0
	 * is posted after the last page, and -1 on any failed page, which also ends the chain.
	 */
	public static void requestMyLikeMusic(String url, final HttpAPIShortcuts http) {
		LogUtils.d(TAG, "requestMyLikeMusic start");
		
		http.getDTO(TextUtils.isEmpty(url)?"/user/songs":url, UserSongsDto.class, new Listener<UserSongsDto>() {
			@Override
			public void onSuccess(UserSongsDto result, String message) {
				super.onSuccess(result, message);
				if (result.results != null && result.results.size() > 0) {
					MyMusic.addLikes(result.results);
				}
				if (!TextUtils.isEmpty(result.next)) {
					requestMyLikeMusic(result.next, http);
				}else{
					EventBus.getDefault().post(new MyLikeMusicChangeBackendEvent(0));
				}

			}

			@Override
			public void onFail(int status, String message) {
				super.onFail(status, message);
				EventBus.getDefault().post(new MyLikeMusicChangeBackendEvent(-1));
			}
		});
	}

	/**
	 * Sense ids still to fetch for the liked audio sync; requestMyLikeAudio sets it and
	 * requestCacheMyLikeAudios shrinks it.
	 */
	private static List<String> sCacheIds = null;
	/**
	 * 请求音频列表时，每次最多请求30个
	 * @param http
	 */
	private static void requestCacheMyLikeAudios(final HttpAPIShortcuts http) {
		// Takes at most the first 30 ids per request. For example, 75 ids are fetched as 30, 30
		// and 15 in sequence before event 0 is posted.
		if (sCacheIds != null && !sCacheIds.isEmpty()) {
			final ArrayList<String> ids = new ArrayList<String>();
			for (int i=0;i<sCacheIds.size() && i < 30;i++){
				ids.add(sCacheIds.get(i));
			}

			http.getDTO(String.format("/senses?ids=%s", StringUtils.join(ids.toArray(), ',',0,ids.size())), ChannelSenseListDto.class, new Listener<ChannelSenseListDto>() {
				@Override
				public void onSuccess(ChannelSenseListDto result, String message) {
					super.onSuccess(result, message);
					if (result.senses != null && result.senses.size() > 0) {
						for (ChannelSenseDto dto : result.senses) {
							PlayItemBean item = PlayItemBean.playItemWithSenseItem(dto);
							// Calls MyMusic.addLike directly with serverId 0 and time 0, bypassing
							// addLikeItem's replacement of time 0 by the current time.
							MyMusic.addLike(0, item, 0);
						}
					}
					// Removes the fetched id strings so the next recursive call starts at the
					// following ids.
					sCacheIds.removeAll(ids);
					if (sCacheIds.isEmpty()){
						//结束
						sCacheIds = null;
						EventBus.getDefault().post(new MyLikeAudioChangeBackendEvent(0));
					}else{
						requestCacheMyLikeAudios(http);
					}
					
				}

				@Override
				public void onFail(int status, String message) {
					super.onFail(status, message);
					LogUtils.d(TAG, "load more onFail " + status + ", " + message);
					EventBus.getDefault().post(new MyLikeAudioChangeBackendEvent(-1));
				}

				@Override
				public void onDone() {
					super.onDone();
				}
			});
		}

	}

	/**
	 * 请求唱吧喜欢列表的数据
	 * @param url
	 * @param http
	 */
	public static void requestMyLikeAudio(String url, final HttpAPIShortcuts http) {
		LogUtils.d(TAG, "requestMyLikeAudio start");
		// The server returns only sense ids. The detail fetch runs when the id count differs from
		// the local liked audio count; only counts are compared, not the ids themselves.
		http.getDTO(TextUtils.isEmpty(url)?"/user/favorite/audios":url, RandomMusicSensesResultDto.class, new Listener<RandomMusicSensesResultDto>() {

			@Override
			public void onSuccess(RandomMusicSensesResultDto result, String message) {
				super.onSuccess(result, message);
				//如果收藏的列表和本地已经同步，请不要同步
				if (result.sense_ids != null && result.sense_ids.size()>0
						&& result.sense_ids.size() != MyMusic.getLikeAudioCount()){
					sCacheIds = result.sense_ids;
					requestCacheMyLikeAudios(http);
				}else{
					EventBus.getDefault().post(new MyLikeAudioChangeBackendEvent(0));
				}

			}

			@Override
			public void onFail(int status, String message) {
				super.onFail(status, message);
				EventBus.getDefault().post(new MyLikeAudioChangeBackendEvent(-1));
			}
		});
	}

	/**
	 * true returns the downloaded list and false the list still downloading.
	 */
	public static List<OfflineMusic>getOfflineMusicData(boolean isLoaded){
		return (isLoaded?OfflineMusic.getDownloadedList():OfflineMusic.getDownloadingList());
	}
 
	/**
	 * Clearing the map makes the next checkIsAlreadyOffline reload it from the database.
	 */
	public static void invalidCacheOfflineMap() {
		sCacheOfflineUrlMap = null;
	}

	public static int getOfflineMediaCount() {
		return OfflineMusic.getOfflineMediaCount();
	}

	/**
	 * When the bean is not yet offline, a database lookup by source_url repairs local_path, but
	 * only if that file exists. The same bean is returned.
	 */
	public static PlayItemBean replaceByLocalUrls(PlayItemBean item) {
		if (item != null && !checkIsAlreadyOffline(item)) {
			// 如果item的本地url不存在，去修补
			String path = OfflineMusic.getLocalPathBySourceUrl(item.source_url);
			if (FileUtils.isFileExist(path)) {
				item.local_path = path;
			}
		}

		return item;
	}
	
	/**
	 * Only categories 3 and 11 support media play, and of those only 3 plays shuffled.
	 */
	public static boolean isChannelCateSupportMediaPlay(int cate){
		return (cate == MyMediaUtils.CATE_MUSIC || cate == MyMediaUtils.CATE_AUDIO);
	}
	
	public static boolean isChannelCateShufflePlay(int cate){
		return (cate == MyMediaUtils.CATE_MUSIC);
	}
	
	
	/*------------------------------下载相关--------------------------------------*/

	private static String generateLocalPath(PlayItemBean itemBean, String parentPath) {
		// Names the file "m" plus id for songs or "a" plus soundId for sounds, using the URL's
		// suffix or ".mp3" by default. For example id 42 with no suffix gives parent/m42.mp3. With
		// neither id positive or an empty parent path, the result is null.
		String ret = null;
		if (itemBean != null && !TextUtils.isEmpty(parentPath)) {
			String suffix = FileUtils.getFileSuffix(itemBean.source_url);
			if (TextUtils.isEmpty(suffix)) {
				// 默认后缀
				suffix = ".mp3";
			}
			String name = null;
			if (itemBean.id > 0) {
				name = "m" + itemBean.id;
			} else if (itemBean.soundId > 0) {
				name = "a" + itemBean.soundId;
			}
			if (name != null) {
				ret = new File(parentPath, name + suffix).getAbsolutePath();
			}
		}

		return ret;
	}
	
	/**
	 * Only items with a local MyMusic record can be downloaded; otherwise nothing happens.
	 */
	public static void downloadItem(Context context, PlayItemBean itemBean){
		if (itemBean != null){
			MyMusic myMusic = MyMusic.get(itemBean.id, itemBean.soundId);
			if (myMusic != null){
				downloadItem(context, myMusic);
			}
		}
	}
	
	public static void downloadItem(Context context, MyMusic myMusic){
		if (myMusic != null){
			ArrayList<MyMusic> items = new ArrayList<MyMusic>();
			items.add(myMusic);
			downloadItems(context, items);
		}
	}

	/**
	 * Skips items that are already offline, not liked, or already downloading, and queues the
	 * rest. Toasts for skips and starts appear only when a single item was passed, so batch
	 * downloads stay quiet.
	 */
	public static void downloadItems(Context context, ArrayList<MyMusic> items) {
		if (items == null || items.size() == 0) {
			return;
		}
		// Without a download directory the whole call returns without feedback.
		String saveMusicPath = SdStorageUtils.getDownloadMusicDir(context,true);
		if (TextUtils.isEmpty(saveMusicPath)){
			return;
		}
		for (MyMusic myMusic : items) {
			PlayItemBean itemBean = myMusic.data;
			// The strict check also consults the database, so a stale record with an existing file
			// is caught.
			if (checkOfflineItemStrict(itemBean)) {
				LogUtils.d(TAG ,"item is offline");
				if (items.size() == 1)
					Toast.makeText(context, context.getString(R.string.toast_song_already_download, itemBean.title), Toast.LENGTH_SHORT).show();
				continue;
			}
			
			if (!isMyLike(myMusic)) {
				LogUtils.d(TAG, "item is unlike, skip");
				if (items.size() == 1)
					ToastUtil.showToast(context, R.string.msg_download_must_like);
				continue;
			}

			if (SameDownloadManager.getInstance().isUrlDownloading(itemBean.source_url)) {
				if (items.size() == 1)
					Toast.makeText(context, context.getString(R.string.toast_song_downloading, itemBean.title), Toast.LENGTH_SHORT).show();
				continue;
			}

			String saveFilePath = generateLocalPath(itemBean, saveMusicPath);

			try {
				// add to download list
				DownloadInfo info = new DownloadInfo();
				info.setPath(saveFilePath);
				info.setTitle(itemBean.title);
				info.setUrl(itemBean.source_url);
				// add to offline list
				OfflineMusic offlineMusic = new OfflineMusic(itemBean, saveFilePath);
				// The offline record is written before the download is queued. A SecurityException
				// or IllegalArgumentException from these steps is logged and toasted, and the loop
				// moves on to the next item.
				OfflineMusic.addNewTask(offlineMusic);
				SameDownloadManager.getInstance().add(info);
				if (items.size() == 1)
					Toast.makeText(context, context.getString(R.string.toast_start_download_song, itemBean.title), Toast.LENGTH_SHORT).show();
			} catch (SecurityException e) {
				e.printStackTrace();
				LogUtils.e(TAG, "error offine music", e);
				ToastUtil.showToast(SameApplication.sameApp, "下载歌曲失败(SecurityException)", Toast.LENGTH_LONG);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				LogUtils.e(TAG, "error offine music", e);
				ToastUtil.showToast(SameApplication.sameApp, "没有找到SD卡", Toast.LENGTH_LONG);
			}
		}

	}

	/**
	 * Finds the offline record by the download's path and URL pair; no match means no change.
	 */
	public static void deleteOfflineByDownloadInfo(DownloadInfo info){
		OfflineMusic offlineMusic = OfflineMusic.get(info.getPath(), info.getUrl());
		if (offlineMusic != null){
			offlineMusic.delete();
		}
	}

	/**
	 * Writes the given status onto the matching offline record and persists it.
	 */
	public static void updateOfflineMusicStatus(DownloadInfo info, int status){
		OfflineMusic offlineMusic = OfflineMusic.get(info.getPath(), info.getUrl());
		if (offlineMusic != null){
			offlineMusic.offlineStatus = status;
			OfflineMusic.updateTaskStatus(offlineMusic);
		}
	}
	
	/**
	 * 删除离线音乐
	 * 
	 * @param item
	 */
	public static void deleteOfflineMusic(PlayItemBean item) {
		// The bean must not be null, since its ids are read directly; a missing offline record
		// makes the call do nothing.
		OfflineMusic music = OfflineMusic.get(item.id, item.soundId);
		deleteOfflineMusic(music);
	}
	
	public static void deleteOfflineMusic(OfflineMusic music){
		if (music != null){
			ArrayList<OfflineMusic> items = new ArrayList<OfflineMusic>();
			items.add(music);
			deleteOfflineMusic(items);
		}
	}

	/**
	 * The database record is removed when the file is absent or its deletion succeeded; a failed
	 * file deletion keeps the record.
	 */
	public static void deleteOfflineMusic(ArrayList<OfflineMusic> items) {
		if (items == null || items.isEmpty()) {
			return;
		}

		for (OfflineMusic item : items) {
			boolean ret = true;
			if (FileUtils.isFileExist(item.localPath)) {
				ret = FileUtils.deleteOneFile(item.localPath);
			}

			if (ret) {
				// 文件删除成功，删除数据库
				OfflineMusic.delete(item.data);
			}
		}

	}
	
	/**
	 * 取消下载
	 */
	public static void cancelDownloading(ArrayList<OfflineMusic> items){
		if (items == null || items.isEmpty()) {
			return;
		}

		for (OfflineMusic item : items) {
			// Each download is cancelled by its source URL and local path pair.
			SameDownloadManager.getInstance().cancel(item.sourceUrl, item.localPath);
		}
	}

	/**
	 * 获取发布作品数的回调
	 */
	public static interface GetPublishCountListener {
		/**
		 * count is the published total, or -1 on failure, and cate is always CATE_MUSIC here.
		 */
		void onGetPublishCount(int count, int cate);
	}

	public static void requestMyPublishMusicCount(HttpAPIShortcuts http,final GetPublishCountListener listener) {
		long userId = LocalUserInfoUtils.getUserID();
		requestUserPublishMusicCount(userId, http, listener);
	}
	
	public static void requestUserPublishMusicCount(long userId, HttpAPIShortcuts http,final GetPublishCountListener listener) {
		// A non-positive user id or a null http reports -1 at once without a request.
		if (userId > 0 && http!= null){
			http.getEmptyDto(String.format("/user/%s/senses/count/cate/%s", userId, CATE_MUSIC), new Listener<BaseDto>(){
				@Override
				public void onSuccess(BaseDto result, String message) {
					super.onSuccess(result, message);
					int count = 0;
					// A response without a "total" field reports a count of 0.
					if (result.jsonReponse != null && result.jsonReponse.getAsJsonObject().get("total") != null){
						count = result.jsonReponse.getAsJsonObject().get("total").getAsInt();
					}
					if (listener != null){
						listener.onGetPublishCount(count, CATE_MUSIC);
					}
				}
				@Override
				public void onFail(int status, String message) {
					super.onFail(status, message);
					if (listener != null){
						listener.onGetPublishCount(-1, CATE_MUSIC);
					}
				}
			});
		} else if (listener != null) {
			listener.onGetPublishCount(-1, CATE_MUSIC);
		}

	}
	
	/*----------------------事件--------------------------------*/

	public static class MyLikeMusicChangeBackendEvent {
		/**
		 * Posted with 0 after the last liked-song page and -1 when a page request fails.
		 */
		public int errorCode;

		public MyLikeMusicChangeBackendEvent(int errorCode) {
			this.errorCode = errorCode;
		}
	}

	/**
	 * Posted with 0 when liked audio sync finishes or is skipped, and -1 when a request fails.
	 */
	public static class MyLikeAudioChangeBackendEvent {
		public int errorCode;

		public MyLikeAudioChangeBackendEvent(int errorCode) {
			this.errorCode = errorCode;
		}
	}



}
