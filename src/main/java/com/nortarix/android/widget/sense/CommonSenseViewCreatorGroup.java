/*
 * Picks and caches a row creator for each ChannelSenseDto according to its category. The static
 * factories fill the shared context, inflater, HTTP shortcuts, owner and channel detail on the
 * group. getCreator builds a cache key from the category and, for category 7, the channel config
 * mode. newCreator then makes a creator and copies those shared fields into it. The factories must
 * finish before getCreator is used, because the fields are copied only when a creator is first
 * made.
 */
package com.nortarix.android.widget.sense;

import android.app.Activity;
import android.view.LayoutInflater;

import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.widget.music.MusicWidgetView;

import java.util.HashMap;

public final class CommonSenseViewCreatorGroup extends CommonSenseViewCreator {
    /**
     * Cache of creators keyed "cate/subCate", for example "3/0" or "7/2", filled lazily by
     * getCreator.
     */
    HashMap<String, CommonSenseViewCreator> creators;

    public static CommonSenseViewCreatorGroup createForListAdapter(
            SenseListOwner owner, HttpAPI.HttpAPIShortcuts http) {
        CommonSenseViewCreatorGroup result = new CommonSenseViewCreatorGroup();

        result.mContext = owner.getActivity();
        result.mInflater = LayoutInflater.from(result.mContext);
        result.mHttp = http;
        result.mOwner = owner;

        return result;
    }

    /**
     * Works like createForListAdapter but also keeps the channel detail, which every creator made
     * later receives.
     */
    public static CommonSenseViewCreatorGroup createForChannelListAdapter(
            SenseListOwner owner, HttpAPI.HttpAPIShortcuts http,
            MusicWidgetView musicWidget, ChannelDetailDto channel) {
        CommonSenseViewCreatorGroup result = new CommonSenseViewCreatorGroup();

        result.mContext = owner.getActivity();
        result.mInflater = LayoutInflater.from(result.mContext);
        result.mHttp = http;
        result.mChannelDetail = channel;
        result.mOwner = owner;

        return result;
    }

    /**
     * Sets only the context and inflater, so the HTTP shortcuts, owner and channel detail stay
     * null in this group and in every creator it makes.
     */
    public static CommonSenseViewCreatorGroup createForSenseData(Activity context){
        CommonSenseViewCreatorGroup result = new CommonSenseViewCreatorGroup();

        result.mContext = context;
        result.mInflater = LayoutInflater.from(result.mContext);

        return result;
    }

    public CommonSenseViewCreatorGroup(){
        creators = new HashMap<String, CommonSenseViewCreator>();
    }

    /**
     * An unmatched cate, or cate 7 with a subCate other than 0, 1 or 2, falls back to
     * UnknowSenseViewCreator, so the result is never null.
     */
    CommonSenseViewCreator newCreator(int cate, int subCate){
        CommonSenseViewCreator result = null;

        if (1 == cate) {
            result = new WordSenseViewCreator();
        } else if (6 == cate) {
            result = new VoteSenseViewCreator();
        } else if (8 == cate) {
            result = new StickerSenseViewCreator();
        } else if (5 == cate) {
            result = new RecommondChannelSenseViewCreator();
        } else if (2 == cate) {
            result = new PictureSenseViewCreator();
        } else if (3 == cate) {
            result = new MusicSenseViewCreator();
        } else if (4 == cate) {
            result = new MovieSenseViewCreator();
        }else if (-999 == cate) {
            result = new EmptySenseViewCreator();
        } else if (7 == cate) {
            if (1 == subCate) {
                result = new PunchScalarSenseViewCreator();
            } else if(subCate == 0){
                result = new PunchNoInputSenseViewCreator();
            }else if (2 == subCate){
                result = new PunchPictureSenseViewCreator();
            }
        } else if (10 == cate) {
            result = new ProductSenseViewCreator();
        } else if (11 == cate){
            result = new AudioSenseViewCreator();
        } else if (13 == cate) {
            result = new VideoSenseViewCreator();
        }
        if (result == null) {
            result = new UnknowSenseViewCreator();
        }

        // These references are copied once, so reassigning the group's fields later does not reach
        // creators that are already cached.
        result.mContext = mContext;
        result.mHttp = mHttp;
        result.mChannelDetail = mChannelDetail;
        result.mInflater = mInflater;
        result.mOwner = mOwner;

        return result;
    }

    public CommonSenseViewCreator getCreator(ChannelSenseDto dto) {
        CommonSenseViewCreator result;

        // A null dto or cate 0 gets a fresh UnknowSenseViewCreator on each call through
        // newCreator(-1, 0), and it is not cached.
        if (dto == null || dto.getCate() == 0) {
            result = newCreator(-1, 0);
        } else {
            int cate = dto.getCate();
            // subCate stays 0 for every cate except 7, where it is the channel config mode when
            // present. For example, mode 1 gives key "7/1" and a PunchScalarSenseViewCreator.
            int subCate = 0;
            if (7 == cate){
                if(dto.channel!=null && dto.channel.config!=null){
                    subCate = dto.channel.config.mode;
                }else{
                    subCate = 0;
                }
            }
            String key = String.format("%s/%s", cate, subCate);
            if (creators.containsKey(key)) {
                result = creators.get(key);
            } else {
                result = newCreator(cate, subCate);
                creators.put(key, result);
            }
        }

        return result;
    }
}
