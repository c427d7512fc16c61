/*
 * Factory that decides which channel content fragment to build, either from the channel's category
 * or from a tab's style. Each branch fills an argument Bundle with the channel detail and, for
 * most fragments, sets a media player reference path from SameUrlHandler, keyed by channel id and,
 * for tabs, by tab index. Web and radio fragments also receive the activity's action bar. The
 * category-based overload returns a fragment in every case, while the tab-based overload returns
 * null for any style it does not match.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelDetailTabContentDto;
import com.nortarix.android.utils.LocalUserInfoUtils;

public class ChannelInfoContentAbstractFragment extends BaseFragment {
    /**
     * Category 12 gives a radio fragment, category 9 gives a web fragment, and any other category
     * gives the general content fragment. A user id is added only when it is positive, so 0 means
     * none.
     */
    public static ChannelInfoContentAbstractFragment create(Activity activity, ChannelDetailDto detailDto, long userId){
        ChannelInfoContentAbstractFragment fragment = null;
        // cate 12: radio channel
        if(12 == detailDto.getCate()){
            ChannelInfoRadioFragment radioFt = new ChannelInfoRadioFragment();
            fragment = radioFt;

            Bundle bd = new Bundle();
            bd.putLong("channel_id", detailDto.getId());
            bd.putSerializable("channel_detail", detailDto);
            radioFt.setArguments(bd);

            radioFt.handleActionBar(activity, activity.getActionBar());
            radioFt.setMediaPlayerRefrencePath(SameUrlHandler.getSameChannelUriString(detailDto.getId()));
        // cate 9: web channel
        }else if(9 == detailDto.getCate()){
            ChannelInfoWebFragment webFt = new ChannelInfoWebFragment();
            fragment = webFt;

            Bundle bd = new Bundle();
            bd.putLong("channel_id", detailDto.getId());
            bd.putSerializable("channel_detail", detailDto);
            webFt.setArguments(bd);

            webFt.handleActionBar(activity, activity.getActionBar());
            webFt.setMediaPlayerRefrencePath(SameUrlHandler.getSameChannelUriString(detailDto.getId()));
        }else {
            ChannelInfoContentFragment contentFt = new ChannelInfoContentFragment();
            fragment = contentFt;

            Bundle bd = new Bundle();
            bd.putSerializable("channel_detail", detailDto);
            if(userId > 0)
                bd.putLong("user_id", userId);
            contentFt.setArguments(bd);

            contentFt.setMediaPlayerRefrencePath(SameUrlHandler.getSameChannelUriString(detailDto.getId()));
        }

        return fragment;
    }

    /**
     * Chooses the fragment from the tab's style: "web", "miscinfo", or "senses" and "rank_list";
     * any other style leaves the result null.
     */
    public static ChannelInfoContentAbstractFragment create(Activity activity, ChannelDetailDto detailDto,ChannelDetailTabContentDto contentDto){
        ChannelInfoContentAbstractFragment fragment = null;

        if("web".equals(contentDto.getStyle())){
            ChannelInfoWebFragment webFt = new ChannelInfoWebFragment();
            fragment = webFt;

            Bundle bd = new Bundle();
            bd.putLong("channel_id", detailDto.getId());
            // This overwrites the link on the caller's detail object before it is serialized.
            // Placeholders are resolved, so "a/{channel_id}?u={current_uid}" with channel 42 and
            // user 7 becomes "a/42?u=7".
            detailDto.setLink(contentDto.getUrl().replace("{channel_id}", String.valueOf(detailDto.getId())).replace("{current_uid}", "" + LocalUserInfoUtils.getSharedInstance().getUserId()));
            bd.putSerializable("channel_detail", detailDto);
            bd.putSerializable("channel_detail_tab_content", contentDto);
            webFt.setArguments(bd);

            webFt.handleActionBar(activity, activity.getActionBar());

            int tabIndex =  ChannelDetailDto.getIndexOfTab(detailDto, contentDto);
            // The reference path is set only when the tab is found in the channel's tab list, that
            // is when the index is 0 or more.
            if( tabIndex >= 0)
                webFt.setMediaPlayerRefrencePath(SameUrlHandler.getSameChannelUriString(detailDto.getId(), tabIndex));
        }else  if("miscinfo".equals(contentDto.getStyle())){
            ChannelStateFragment stateFragment = new ChannelStateFragment();
            fragment = stateFragment;

            Bundle bd = new Bundle();
            // Unlike the other branches, this one passes the channel id as a String, together with
            // the name and a fixed layout type of 2.
            bd.putString("channel_id", String.valueOf(detailDto.getId()));
            bd.putString("channel_name", detailDto.getName());
            bd.putInt("layout_type", 2);
            stateFragment.setArguments(bd);
        } else if("senses".equals(contentDto.getStyle()) || "rank_list".equals(contentDto.getStyle()) ){
            // The "{default_url}" placeholder falls back to the category-based factory with no
            // user id, so a radio or web channel can still come back here.
            if("{default_url}".equals(contentDto.getUrl())){
                fragment = create(activity, detailDto, 0L);
            }else{
                ChannelInfoContentFragment contentFt = new ChannelInfoContentFragment();
                fragment = contentFt;

                Bundle bd = new Bundle();
                bd.putSerializable("channel_detail", detailDto);

                String urlTemplate = contentDto.getUrl();
                urlTemplate = urlTemplate.replace("{channel_id}", String.valueOf(detailDto.getId()));
                urlTemplate = urlTemplate.replace("{current_uid}", "" + LocalUserInfoUtils.getSharedInstance().getUserId());

                // The resolved URL is passed under "url_template", and the tab's own data is
                // passed alongside it.
                bd.putString("url_template", urlTemplate);
                bd.putSerializable("channel_detail_tab_content", contentDto);
                contentFt.setArguments(bd);

                int tabIndex = ChannelDetailDto.getIndexOfTab(detailDto, contentDto);
                if( tabIndex >= 0 )
                    contentFt.setMediaPlayerRefrencePath(SameUrlHandler.getSameChannelUriString(detailDto.getId(), tabIndex));
            }
        }

        return fragment;
    }

}
