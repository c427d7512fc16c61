/*
 * Builds a sense's bottom action buttons and footer counters from a channel's sense config.
 * interpret picks the config from the first source that has one: the sense's own channel, then the
 * detail page, then the on-disk channel cache, then an empty config. buildDefaultConfig then fills
 * any missing parts by category. The views are reused when the child count already fits, so
 * repeated calls only rebind data. cacheConfigDto queues configs for a single background saver
 * thread, and these configs are what the cache step reads later.
 */
package com.nortarix.android.beaninterpreter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ChannelDetailConfigDto;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.db.CacheChannelConfig;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.widget.sense.SenseActionView;
import com.nortarix.android.widget.sense.SenseFootView;

import java.util.ArrayList;

public class SenseActionInterpreter implements SenseActionConst {

	private static final String TAG = "SenseActionInterpreter";
	
	/**
	 * senseDto must be non-null because its channel field is read before any check; footer views
	 * are built before action views.
	 */
	public static void interpret(Activity activity, ViewGroup bottomBar, LinearLayout actionPack, LinearLayout footerPack, ChannelSenseDto senseDto, ChannelDetailDto channelDetailDto, SenseActionView.LoveActionListener loveActionListener, View.OnClickListener clickShareListener) {
		ChannelDetailConfigDto.SenseActionDto senseActionDto = null;
		if (senseDto.channel != null && senseDto.channel.config != null && senseDto.channel.config.sense != null) {
			senseActionDto = senseDto.channel.config.sense;
		}
		if (senseActionDto == null && channelDetailDto != null && channelDetailDto.config != null) {
			// try to get from the detail page
			senseActionDto = channelDetailDto.config.sense;
		}
		// For the cache key, the detail page's id is preferred and the sense channel's id is the
		// fallback; an id of 0 or less skips the cache lookup.
		if (senseActionDto == null) {
			// try to get from cache
			int channelId = 0;
			if (channelDetailDto != null) {
				channelId = channelDetailDto.getId();
			}
			if (channelId == 0 && senseDto.channel != null) {
				channelId = senseDto.channel.getId();
			}
			if (channelId > 0) {
				ChannelDetailConfigDto configDto = CacheChannelConfig.getByChannelId(channelId);
				if (configDto != null) {
					senseActionDto = configDto.sense;
				}
			}
		}
		if (senseActionDto == null) {
			// build default
			senseActionDto = new ChannelDetailConfigDto.SenseActionDto();
		}
		// Only null actions or footer_num are filled, so a config found earlier keeps the parts it
		// already has.
		buildDefaultConfig(senseActionDto, senseDto);
		addFootView(footerPack, senseActionDto.footer_num, senseDto);
		addActionView(activity, bottomBar, actionPack, senseActionDto.actions, channelDetailDto, senseDto, loveActionListener, clickShareListener);
	}
	
	/**
	 * Reuses existing children when their count fits the layout (two for like-and-view, one
	 * otherwise) and otherwise rebuilds them; reused children are cast to SenseFootView.
	 */
	private static void addFootView(LinearLayout parentView, ChannelDetailConfigDto.SenseActionDto.FootDto footDto, ChannelSenseDto senseDto) {
		if (parentView == null || footDto == null||senseDto==null) {
			return;
		}
        Context context = parentView.getContext();
        // An empty property returns before touching the pack, so views from an earlier call stay
        // shown.
        if(TextUtils.isEmpty(footDto.property)) return;
        // This literal equals FOOTER_LIKE_AND_VIEW; each of the two views gets a fixed single key
        // instead of the footDto.
        if("like&&view".equals(footDto.property)){
            SenseFootView likePack;
            SenseFootView viewPack;
            if (parentView.getChildCount() != 2) {
                parentView.removeAllViews();
                likePack = new SenseFootView(context);
                likePack.setFootDtoData(FOOTER_LIKE);
                parentView.addView(likePack);

                viewPack = new SenseFootView(context);
                viewPack.setFootDtoData(FOOTER_VIEW);
                parentView.addView(viewPack);
            } else {
                likePack = (SenseFootView)parentView.getChildAt(0);
                viewPack = (SenseFootView)parentView.getChildAt(1);
            }
            likePack.setSenseDto(senseDto);
            viewPack.setSenseDto(senseDto);
        }else{
            SenseFootView footView;
            if (parentView.getChildCount() != 1) {
                parentView.removeAllViews();
                footView = new SenseFootView(context);
                parentView.addView(footView);
            } else {
                footView = (SenseFootView)parentView.getChildAt(0);
            }
            footView.setFootDto(footDto);
            footView.setSenseDto(senseDto);
        }
	}
	
	private static void addActionView(Activity activity, ViewGroup bottomBarRoot, LinearLayout parent, ArrayList<ChannelDetailConfigDto.SenseActionDto.OneActionDto> actionDtos, ChannelDetailDto channelDetailDto, ChannelSenseDto senseDto, SenseActionView.LoveActionListener loveActionListener, View.OnClickListener clickShareListener) {
		// An empty action list leaves the previous buttons in place.
		if (parent == null || actionDtos == null || actionDtos.size() <= 0 || senseDto == null) {
			return;
		}
		// A cate of 10 on either the detail page or the sense channel clears the flag; the detail
		// page is checked first.
		boolean isBigGip = true;
		if (channelDetailDto != null && 10 == channelDetailDto.getCate())
			isBigGip = false;
		else if (senseDto.channel != null && 10 == senseDto.channel.getCate())
			isBigGip = false;

		// Views are rebuilt only when the count differs; only the last one is flagged, so with 3
		// actions views 0 and 1 get false and view 2 gets true. Reused views keep the flags they
		// were built with.
		if (parent.getChildCount() != actionDtos.size()) {
			parent.removeAllViews();
			for (int i = 0; i < actionDtos.size(); i++) {
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				SenseActionView view = new SenseActionView(activity, bottomBarRoot, i == actionDtos.size() - 1, isBigGip);
				parent.addView(view, params);
			}
		}

		// Binds each action to the view at the same index, which relies on the count matching from
		// the step above.
		for (int i = 0; i < actionDtos.size(); i++) {
			ChannelDetailConfigDto.SenseActionDto.OneActionDto actionDto = actionDtos.get(i);
			SenseActionView v = (SenseActionView)parent.getChildAt(i);
			v.setDto(actionDto, senseDto, loveActionListener, clickShareListener);
		}

	}

	/**
	 * Fills in default actions and footer, chosen by the sense's cate, where the config has none.
	 * @param senseActionDto config to complete
	 * @param senseDto sense whose cate picks the defaults
	 */
	private static void buildDefaultConfig(ChannelDetailConfigDto.SenseActionDto senseActionDto, ChannelSenseDto senseDto) {
		int cate = 0;
		if (senseDto != null)
			cate = senseDto.getCate();
		// Defaults apply only when actions is null; an empty list is kept, and addActionView then
		// shows nothing new. For example, cate 3 yields like, talk, share; cate 6 yields talk,
		// share; cates 8 and 10 yield share only; other cates, including 0 from a null sense,
		// yield golden like, talk, share.
		if (senseActionDto.actions == null) {
			senseActionDto.actions = new ArrayList<ChannelDetailConfigDto.SenseActionDto.OneActionDto>();
			ChannelDetailConfigDto.SenseActionDto.OneActionDto goldLike = senseActionDto.newOneActionDto();
			goldLike.action = ACTION_GOLDEN_LIKE;
			ChannelDetailConfigDto.SenseActionDto.OneActionDto talk = senseActionDto.newOneActionDto();
			talk.action = ACTION_TALK;
			ChannelDetailConfigDto.SenseActionDto.OneActionDto share = senseActionDto.newOneActionDto();
			share.action = ACTION_SHARE;
			switch (cate){
			case 1:
			case 2:
			case 4:
			case 5:
			case 7:
			case 9:
			case 11:
			case 12:
			case 13:
				senseActionDto.actions.add(goldLike);
				senseActionDto.actions.add(talk);
				senseActionDto.actions.add(share);
				break;
			// plain like instead of golden like
			case 3:
				ChannelDetailConfigDto.SenseActionDto.OneActionDto like = senseActionDto.newOneActionDto();
				like.action = ACTION_LIKE;
				senseActionDto.actions.add(like);
				senseActionDto.actions.add(talk);
				senseActionDto.actions.add(share);
				break;
			// no like at all
			case 6:
				senseActionDto.actions.add(talk);
				senseActionDto.actions.add(share);
				break;

			case 8:
				senseActionDto.actions.add(share);

				break;
			case 10:
				senseActionDto.actions.add(share);

				break;
			default:
				senseActionDto.actions.add(goldLike);
				senseActionDto.actions.add(talk);
				senseActionDto.actions.add(share);
				break;
			}
		}

		// Cate 6 gets a vote footer and every other cate gets like-and-view.
		if (senseActionDto.footer_num == null) {
			senseActionDto.footer_num = senseActionDto.newFootDto();
			if(6==cate)
				senseActionDto.footer_num.property = FOOTER_VOTE;
			else
				senseActionDto.footer_num.property = FOOTER_LIKE_AND_VIEW;
		}

	}
	
	/**
	 * Posts with no parameters to a path built from the id; for example, senseId "42" gives
	 * "/sense/42/like/create", and the result goes to listener.
	 */
	public static void requestFreeLike(HttpAPI.HttpAPIShortcuts http, String senseId, HttpAPI.Listener<BaseDto> listener) {
		http.postEmptyDTOTransparent(String.format("/sense/%s/like/create", senseId), null, listener);
	}

	// used for cache
	private static final ArrayList<CacheChannelConfig> sConfigListWaitingSave = new ArrayList<CacheChannelConfig>();
	/**
	 * The channel id saved most recently by the saver thread; a new request for that same id is
	 * dropped.
	 */
	private static int sLastCacheChannelId = 0;
	/**
	 * Null or dead means no saver is running and the next enqueue must start one.
	 */
	private static Thread sSaveConfigDtoThread = null;
	public static void cacheConfigDto(ChannelDetailConfigDto configDto, int channelId) {
		if (channelId <= 0 || configDto == null || channelId == sLastCacheChannelId)
			return;
		final CacheChannelConfig config = new CacheChannelConfig();
		config.channelId = channelId;
		config.configDto = configDto;
		// Enqueueing and the alive check share the lock with the worker's exit step. The worker
		// clears this reference and returns under the same lock once the queue is empty, so an
		// item added after that sees no saver and starts a new thread.
		synchronized (sConfigListWaitingSave) {
			sConfigListWaitingSave.add(config);
		if (sSaveConfigDtoThread == null || !sSaveConfigDtoThread.isAlive()) {
			sSaveConfigDtoThread = new Thread() {
				@Override
				public void run() {
					// Drains the queue oldest first; the disk save runs outside the lock so
					// callers are not blocked while it writes.
					while (true) {
						CacheChannelConfig cg;
						synchronized (sConfigListWaitingSave) {
							if (sConfigListWaitingSave.size() == 0) {
								sSaveConfigDtoThread = null;
								return;
							}
							cg = sConfigListWaitingSave.get(0);
							sConfigListWaitingSave.remove(0);
						}
						CacheChannelConfig.save(cg.channelId, cg.configDto);
						sLastCacheChannelId = cg.channelId;
					}
				};
			};
			sSaveConfigDtoThread.start();
		}
		}
	}
}
