/*
 * Keeps an ordered list of play items for music playback, along with a title, reference path,
 * channel id, start mode and start position. Items come in through the constructors or are fetched
 * by an inner provider. One provider follows a paged sense-flow protocol through its next links.
 * The other fetches a list of sense ids, then resolves them in batches of thirty. Callers check
 * needInitLoad, call initLoad once, then call loadMore while canLoadMore is true; each provider
 * appends results straight into the shared item list and reports through a LoadMoreFinishListener.
 */
package com.nortarix.android.service.music;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.ChannelSenseListDto;
import com.nortarix.android.bean.NewChannelInfoDto;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.bean.RandomMusicSensesResultDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.BlackListUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicPlayList {

    private static final String TAG = "MusicPlayList";

    /**
     * The inner providers share this list and append to it from HTTP callbacks; the list
     * constructor and changeItems replace the reference with the caller's list rather than copying
     * it.
     */
    private ArrayList<PlayItemBean> mPlayItems = new ArrayList<>();
    private String mTitle;
    /**
     * When non-empty, the private constructor parses this URL to fill mChannelId.
     */
    private String mReferencePath;
    /**
     * Stays 0 unless it is parsed from the reference path or a positive channelId is passed in.
     */
    private long mChannelId;  //所属频道

    private boolean mIsRadioList;  //是否电台

    /**
     * Stays null for lists built directly from items, so needInitLoad, canLoadMore and loadMore do
     * nothing for them.
     */
    private MediaProvider mMediaProvider = null;  //负责拉取播放列表的

    /**
     * -1 means setStartPos has not been called yet.
     */
    private int mStartPos = -1;  //开始播放的index
    private int mStartMode = -1;  //开始播放的模式
    private boolean mIsModeLocked = false;  //这个列表的播放模式是不是不允许用户修改

    /**
     * Most sense ids sent in one /senses request; 75 pending ids take three loadMore calls of 30,
     * 30 and 15.
     */
    private static final int BATCH_REQUEST_NUM = 30;   //随机播放列表的请求数量

    /**
     * Every public constructor goes through here first, so a channel id parsed from the URL can
     * then be overridden by a positive channelId argument.
     */
    private MusicPlayList(String title, String referencePath, int mode) {
        mIsRadioList = false;
        mTitle = title;
        mReferencePath = referencePath;
        mStartMode = mode;
        mIsModeLocked = false;  //这里默认非锁定
        // An empty or null path skips Uri.parse and leaves mChannelId at 0.
        if (!TextUtils.isEmpty(mReferencePath)) {
            mChannelId = SameUrlHandler.getChannelIdFromUrl(Uri.parse(mReferencePath));
        }
    }

    /**
     * 根据 senseIdsUrl 构造播放列表
     */
    public MusicPlayList(String title, String referencePath, boolean isRandom, String senseIdsUrl) {
        // Start mode is shuffle when random and loop otherwise. The single-item constructor uses
        // sequence.
        this(title, referencePath, isRandom ? PlaybackService.PLAYBACKSERVICE_MODE_SHUFFLE : PlaybackService.PLAYBACKSERVICE_MODE_LOOP);
        // The list starts empty; its items arrive only through initLoad and loadMore.
        mMediaProvider = new MediaProviderSensesIds(senseIdsUrl);
    }

    public MusicPlayList(String title, String referencePath, boolean isRandom, String senseFlowUrl, Object[] urlArgs) {
        this(title, referencePath, isRandom ? PlaybackService.PLAYBACKSERVICE_MODE_SHUFFLE : PlaybackService.PLAYBACKSERVICE_MODE_LOOP);
        // The url arguments are handed to the protocol object for use with the sense-flow URL.
        mMediaProvider = new MediaProviderSensedProtocol(senseFlowUrl, urlArgs);
    }

    /**
     * Builds a one-item list; a channelId of 0 or less keeps the value parsed from referencePath.
     */
    public MusicPlayList(PlayItemBean data, String referencePath, long channelId, boolean isRadio) {
        this(data.title, referencePath, PlaybackService.PLAYBACKSERVICE_MODE_SEQUENCE);
        mPlayItems.add(data);
        if (channelId > 0) {
            mChannelId = channelId;
        }
        mIsRadioList = isRadio;
    }

    public MusicPlayList(ArrayList<PlayItemBean> datas, String title, String referencePath, long channelId, boolean isRandom) {
        this(title, referencePath, isRandom ? PlaybackService.PLAYBACKSERVICE_MODE_SHUFFLE : PlaybackService.PLAYBACKSERVICE_MODE_LOOP);
        // The caller's list is kept as is, so later additions and removals on either side are seen
        // by both.
        mPlayItems = datas;
        if (channelId > 0) {
            mChannelId = channelId;
        }
    }


    /**
     * True only when there are no items yet and a provider exists that is not already running its
     * first load, so repeated checks during loading do not start a second one.
     */
    public boolean needInitLoad() {
        boolean needInit = false;
        if (mPlayItems == null || mPlayItems.isEmpty()) {
            if (mMediaProvider != null && !mMediaProvider.isIniting()) {
                needInit = true;
            }
        }
        return needInit;
    }

    public void initLoad(LoadMoreFinishListener listener) {
        if (mMediaProvider != null) {
            mMediaProvider.initLoad(listener);
        }
    }

    public boolean canLoadMore() {
        return mMediaProvider != null && mMediaProvider.hasMore();
    }

    public void loadMore(LoadMoreFinishListener listener) {
        if (mMediaProvider != null) {
            mMediaProvider.loadMore(listener);
        }
    }

    /**
     * Providers call the success or fail method once per response, then onDone when the request
     * completes.
     */
    public interface LoadMoreFinishListener {
        void onLoadMoreSuccess();
        void onLoadMoreFail();
        void onDone();
    }


    /**
     * 通过分页协议拉取 senses
     */
    public class MediaProviderSensedProtocol extends MediaProvider {

        /**
         * Besides sending requests, this object keeps the last response, which loadMore and
         * hasMore read for the next-page link.
         */
        private HttpAPI.Protocol<NewChannelInfoDto> mProtocolSensesFlow = null;

        public MediaProviderSensedProtocol(String senseFlowUrl, Object[] urlArgs) {
            mProtocolSensesFlow = SameApplication.sameApp.mHttp.createGetDTOProtocol(senseFlowUrl,
                    NewChannelInfoDto.class, new HttpAPI.Listener<NewChannelInfoDto>() {
                @Override
                public void onSuccess(NewChannelInfoDto dto, String getBackUrl) {
                    super.onSuccess(dto, getBackUrl);
                    LogUtils.d(TAG, "onSuccess");
                    ArrayList<PlayItemBean> batch = new ArrayList<>();
                    // A missing or empty page returns here without calling the listener's success
                    // or fail method.
                    if (dto == null || dto.getResults() == null || dto.getResults().isEmpty()) {
                        return;
                    }
                    //黑名单过滤
                    List<ChannelSenseDto> userfilter = BlackListUtils.filterBlackUserSenses(SameApplication.getAppContext(), dto.getResults());
                    List<ChannelSenseDto> filterList = BlackListUtils.filterUnWatchSenseList(SameApplication.getAppContext(), userfilter);

                    for (ChannelSenseDto sd : filterList) {
                        PlayItemBean bean = PlayItemBean.playItemWithSenseItem(sd);
                        if (bean != null) {
                            batch.add(bean);
                        }
                    }

                    // Failure is reported only when the whole list is still empty, so a page
                    // filtered down to nothing still reports success if earlier pages supplied
                    // items.
                    mPlayItems.addAll(batch);
                    if (mLoadMoreFinishListener != null) {
                        if (mPlayItems.isEmpty()) {
                            mLoadMoreFinishListener.onLoadMoreFail();
                        } else {
                            mLoadMoreFinishListener.onLoadMoreSuccess();
                        }
                    }
                }

                @Override
                public void onDone() {
                    super.onDone();
                    // Clearing the flag lets needInitLoad return true again if the list is still
                    // empty.
                    mIsIniting = false;
                    if (mLoadMoreFinishListener != null) {
                        mLoadMoreFinishListener.onDone();
                    }
                }

                @Override
                public void onFail(int errorCode, String errorMessage) {
                    super.onFail(errorCode, errorMessage);
                    if (mLoadMoreFinishListener != null) {
                        mLoadMoreFinishListener.onLoadMoreFail();
                    }
                }
            });
            mProtocolSensesFlow.urlArgs = urlArgs;
        }

        @Override
        public void initLoad(LoadMoreFinishListener listener) {
            super.initLoad(listener);
            // A second call while the first request is in flight only replaces the listener, which
            // then receives that request's callbacks.
            if (!mIsIniting) {
                mIsIniting = true;
                mProtocolSensesFlow.request();
            }

        }

        @Override
        public void loadMore(LoadMoreFinishListener listener) {
            super.loadMore(listener);
            if (mProtocolSensesFlow != null) {
                NewChannelInfoDto data = mProtocolSensesFlow.getData();
                if (data != null) {
                    String nextUrl = data.getNext();
                    if (!TextUtils.isEmpty(nextUrl)) {
                        // The server's next link replaces the URL template, so this request and
                        // all later ones follow its pagination; without a next link, nothing is
                        // requested.
                        mProtocolSensesFlow.urlTemplate = nextUrl;
                        mProtocolSensesFlow.request();
                    }
                }
            }
        }


        @Override
        public boolean hasMore() {
            // Reports no more until a response carrying a non-empty next link has been stored.
            NewChannelInfoDto data = mProtocolSensesFlow.getData();
            if (data != null) {
                String nextUrl = data.getNext();
                if (!TextUtils.isEmpty(nextUrl)) {
                    return true;
                }
            }
            return false;
        }
    }

    public class MediaProviderSensesIds extends MediaProvider {

        private String mUrlGetSensesId;
        /**
         * Sense ids not yet turned into items; loadMore takes its batch from the front and removes
         * it once a response arrives.
         */
        private List<String> mUnpreparedSenseIds = new ArrayList<>();

        public MediaProviderSensesIds(String urlGetSensesId) {
            mUrlGetSensesId = urlGetSensesId;
        }

        @Override
        public void initLoad(final LoadMoreFinishListener listener) {
            // The flag is checked before the listener is stored, so a repeated call during loading
            // changes nothing.
            if (!mIsIniting) {
                mIsIniting = true;
                super.initLoad(listener);
                if (!TextUtils.isEmpty(mUrlGetSensesId)) {
                    SameApplication.getInstance().mHttp.getDTO(mUrlGetSensesId, RandomMusicSensesResultDto.class, new HttpAPI.Listener<RandomMusicSensesResultDto>() {
                        @Override
                        public void onSuccess(RandomMusicSensesResultDto randomMusicSensesResultDto, String getBackUrl) {
                            super.onSuccess(randomMusicSensesResultDto, getBackUrl);
                            if (randomMusicSensesResultDto != null && randomMusicSensesResultDto.sense_ids.size() > 0) {
                                Set<Long> unSenseSet = null;
                                if(  BlackListUtils.getAllUnWatchSenseList(SameApplication.getAppContext()) != null ){
                                    // The unwatched ids go into a set so each membership test
                                    // below is a hash lookup.
                                    unSenseSet = new HashSet<>(BlackListUtils.getAllUnWatchSenseList(SameApplication.getAppContext()));
                                }
                                LogUtils.i(TAG, "拿到随机播放列表的senses：" + randomMusicSensesResultDto.sense_ids.size());
                                for (int i = 0; i < randomMusicSensesResultDto.sense_ids.size(); i++) {
                                    // Ids are parsed to long to match the set; after a removal, i
                                    // is decremented so the shifted element is checked. With ids
                                    // [a, b, c] and a unwatched, a is removed at 0, i goes to -1,
                                    // and the loop checks b at 0.
                                    if(unSenseSet != null && unSenseSet.contains(Long.valueOf(randomMusicSensesResultDto.sense_ids.get(i)))){
                                        randomMusicSensesResultDto.sense_ids.remove(i);
                                        i--;
                                    }
                                }
                                // Replaced only when the response carries ids; otherwise the
                                // earlier list is kept.
                                mUnpreparedSenseIds = randomMusicSensesResultDto.sense_ids;
                            }
                            if (mUnpreparedSenseIds != null && mUnpreparedSenseIds.size() > 0) {
                                // The first batch goes through loadMore with a wrapper that clears
                                // mIsIniting on onDone before forwarding; loadMore stores the
                                // wrapper as the current listener until the next loadMore call
                                // replaces it.
                                loadMore(new LoadMoreFinishListener() {
                                    @Override
                                    public void onLoadMoreSuccess() {
                                        if (listener != null) {
                                            listener.onLoadMoreSuccess();
                                        }
                                    }

                                    @Override
                                    public void onDone() {
                                        mIsIniting = false;
                                        if (listener != null) {
                                            listener.onDone();
                                        }

                                    }

                                    @Override
                                    public void onLoadMoreFail() {
                                        if (listener != null) {
                                            listener.onLoadMoreFail();
                                        }
                                    }
                                });
                            } else {
                                // No ids survived, so no batch request is made and fail and done
                                // are reported at once.
                                mIsIniting = false;
                                if (listener != null) {
                                    listener.onLoadMoreFail();
                                    listener.onDone();
                                }
                            }
                        }

                        @Override
                        public void onFail(int errorCode, String errorMessage) {
                            super.onFail(errorCode, errorMessage);
                            ToastUtil.showToast(SameApplication.getAppContext(), "获取随机播放列表失败", Toast.LENGTH_SHORT);
                            // Clearing the flag after a failure lets a later needInitLoad return
                            // true so the load can be retried.
                            mIsIniting = false;
                            if (listener != null) {
                                listener.onLoadMoreFail();
                                listener.onDone();
                            }
                        }
                    });

                }

            }
        }

        @Override
        public void loadMore(final LoadMoreFinishListener listener) {
            super.loadMore(listener);
            //load more
            ArrayList<String> curPackage = new ArrayList<>();
            // Copies at most BATCH_REQUEST_NUM ids from the front; with 45 pending ids, the first
            // call takes ids 0 to 29 and the next takes 30 to 44.
            for (int i = 0; i < mUnpreparedSenseIds.size()  &&  i <  BATCH_REQUEST_NUM; i ++ ){
                curPackage.add(mUnpreparedSenseIds.get(i));
            }
            // The batch ids are joined with commas into the query of a single request.
            SameApplication.sameApp.mHttp.getDTO(String.format("/senses?ids=%s",
                    StringUtils.join(curPackage.toArray(),',',
                            0,curPackage.size())), ChannelSenseListDto.class, new HttpAPI.Listener<ChannelSenseListDto>() {

                @Override
                public void onSuccessRaw(JsonElement je, String getBackUrl) {
                    super.onSuccessRaw(je, getBackUrl);
                }

                @Override
                public void onSuccess(ChannelSenseListDto data, String getBackUrl) {
                    super.onSuccess(data, getBackUrl);
                    LogUtils.d(TAG, "get Senseses = " + getBackUrl);

                    ArrayList<PlayItemBean> newbatch = new ArrayList<>();
                    if (data.senses != null && data.senses.size() > 0) {
                        for (ChannelSenseDto sd : data.senses) {
                            PlayItemBean bean = PlayItemBean.playItemWithSenseItem(sd);
                            if (bean != null) {
                                newbatch.add(bean);
                            }
                        }
                        //然后在总的播放项中直接addAll数据
                        mUnpreparedSenseIds.removeAll(curPackage);
                        mPlayItems.addAll(newbatch);
                        if (mLoadMoreFinishListener != null) {
                            mLoadMoreFinishListener.onLoadMoreSuccess();
                        }
                    } else {
                        // An empty answer still consumes the batch, so hasMore moves on instead of
                        // asking for the same ids again.
                        mUnpreparedSenseIds.removeAll(curPackage);
                        if (mLoadMoreFinishListener != null) {
                            mLoadMoreFinishListener.onLoadMoreFail();
                        }
                    }

                }

                @Override
                public void onFail(int errorCode, String errorMsg) {
                    super.onFail(errorCode, errorMsg);
                    // On failure the batch stays pending, so the next loadMore requests the same
                    // ids.
                    LogUtils.d(TAG, "load more onFail "+errorCode+", "+errorMsg);
                    if (mLoadMoreFinishListener != null) {
                        mLoadMoreFinishListener.onLoadMoreFail();
                    }
                }

                @Override
                public void onDone() {
                    super.onDone();
                    if (mLoadMoreFinishListener != null) {
                        mLoadMoreFinishListener.onDone();
                    }
                }
            });
        }

        @Override
        public boolean hasMore() {
            return mUnpreparedSenseIds != null && mUnpreparedSenseIds.size() > 0;
        }
    }


    /**
     * Holds the shared listener and init flag; the base initLoad and loadMore only store the
     * listener, and each subclass adds its request. Whichever listener was stored last receives
     * the callbacks of requests already in flight.
     */
    private abstract class MediaProvider {

        protected boolean mIsIniting = false;
        protected LoadMoreFinishListener mLoadMoreFinishListener;
        //所有数据由子类直接赋值
        public abstract boolean hasMore();
        public  void initLoad(LoadMoreFinishListener listener) {
            mLoadMoreFinishListener = listener;
        }
        public void loadMore(LoadMoreFinishListener listener) {
            mLoadMoreFinishListener = listener;
        }

        public boolean isIniting(){
            return  mIsIniting;
        }

    }


    public int size() {
        // Checks for null because changeItems accepts whatever list it is given, including null.
        return mPlayItems == null ? 0 : mPlayItems.size();
    }

    public boolean isRadio() {
        return mIsRadioList;
    }

    public PlayItemBean getPlayItem(int pos) {
        // An out-of-range position returns null instead of throwing.
        return pos >= 0 && pos < size() ? mPlayItems.get(pos) : null;
    }

    public int getIndexByItem(PlayItemBean bean) {

        if(mPlayItems != null && bean != null) {
            for (int i = 0; i < mPlayItems.size(); i++) {
                // Matches with PlayItemBean.equals, unlike getIndexBySenseId, which compares
                // senseId; the first match wins.
                if (mPlayItems.get(i).equals(bean)) {
                    LogUtils.d(TAG, "getIndexByItem " + bean.id + " = " + i);
                    return i;
                }
            }
        }
        return  -1;
    }

    public int getIndexBySenseId(long senseId) {
        if(mPlayItems != null) {
            for (int i = 0; i < mPlayItems.size(); i++) {
                // Returns the first item with that sense id, or -1 when none matches.
                if (mPlayItems.get(i).senseId == senseId) {
                    return i;
                }
            }
        }
        return  -1;
    }


    /**
     * Later provider callbacks append to the new list, not the old one.
     */
    public void changeItems(ArrayList<PlayItemBean> datas) {
        mPlayItems = datas;
    }

    public void removeItemAt(int index) {
        // An out-of-range index is ignored.
        if (index >= 0 && index < size()) {
            mPlayItems.remove(index);
        }
    }


    public boolean hasMultiItems() {
        return size() > 1;
    }


    public int getStartMode() {
        return mStartMode;
    }

    public long getChannelId() {
        return mChannelId;
    }

    public int getStartPos() {
        return mStartPos;
    }

    public void setStartPos(int pos) {
        this.mStartPos = pos;
    }

    public boolean isModeLocked() {
        return mIsModeLocked;
    }

    public String getReferencePath() {
        return mReferencePath;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }


}
